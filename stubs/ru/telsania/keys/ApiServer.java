/*
 * Stand-in for the account, sign-in and billing service that Account talks to: a JSON HTTP API on
 * 127.0.0.1 with users and tokens in memory. Every user it makes is unpaid (vip false, until null)
 * and nothing here makes one paid. It ships no Pro content: Pro files are the .js files of the
 * folder it is given, booted in name order. It prints one line per request it answers.
 */
package ru.telsania.keys;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {

    /** Users by e-mail: {email, name, sub: {vip, until}}. */
    final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Signed-in tokens, each to its user's e-mail. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Each user's last {stats}. */
    final Map<String, JSONObject> stats = new ConcurrentHashMap<>();
    /** The lines printed, one per request. */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Path pro;
    private final HttpServer http;

    /** Port 0 takes a free one. */
    public ApiServer(int port, File proFolder) throws IOException {
        pro = proFolder.toPath();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        String out;
        try {
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String email = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            JSONObject user = email == null ? null : users.get(email);
            if (method.equals("POST") && path.equals("/api/register")) {
                JSONObject in = new JSONObject(body);
                String mail = in.getString("email").toLowerCase();
                if (users.containsKey(mail)) throw new Refusal(409, "Этот e-mail уже зарегистрирован");
                users.put(mail, new JSONObject().put("email", mail).put("name", in.getString("name"))
                        .put("sub", new JSONObject().put("vip", false).put("until", JSONObject.NULL)));
                passwords.put(mail, in.getString("password"));
                out = signIn(mail);
            } else if (method.equals("POST") && path.equals("/api/login")) {
                JSONObject in = new JSONObject(body);
                String mail = in.getString("email").toLowerCase();
                if (!in.getString("password").equals(passwords.get(mail)))
                    throw new Refusal(401, "Неверный e-mail или пароль");
                out = signIn(mail);
            } else if (user == null) {
                throw new Refusal(401, "Нужно войти");
            } else if (method.equals("GET") && path.equals("/api/me")) {
                out = user.toString();
            } else if (method.equals("POST") && path.equals("/api/logout")) {
                tokens.remove(auth.substring(7));
                out = "{}";
            } else if (method.equals("POST") && path.equals("/api/me/stats")) {
                stats.put(email, new JSONObject(body).getJSONObject("stats"));
                out = "{}";
            } else if (method.equals("GET") && path.startsWith("/api/app/pro")) {
                JSONObject sub = user.getJSONObject("sub");
                long until = sub.isNull("until") ? 0 : sub.getLong("until");
                if (!sub.getBoolean("vip") && until <= System.currentTimeMillis() / 1000)
                    throw new Refusal(402, "Нужна подписка");
                out = path.equals("/api/app/pro") ? manifest() : proSource(path.substring("/api/app/pro/".length()));
            } else {
                throw new Refusal(404, "Не найдено");
            }
        } catch (Refusal e) {
            code = e.code;
            out = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            code = 400;
            out = "{\"error\":\"Неверный запрос\"}";
        }
        String line = "api: " + x.getRequestMethod() + " " + x.getRequestURI().getPath() + " -> " + code;
        log.add(line);
        System.out.println(line);
        byte[] raw = out.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, raw.length);
        try (OutputStream o = x.getResponseBody()) { o.write(raw); }
    }

    private String signIn(String email) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return new JSONObject().put("token", token).put("user", users.get(email)).toString();
    }

    private String manifest() throws Exception {
        JSONObject m = new JSONObject().put("boot", new JSONArray()).put("files", new JSONArray());
        for (String name : proNames()) {
            m.getJSONArray("boot").put(name);
            m.getJSONArray("files").put(new JSONObject().put("name", name).put("hash", sha(proSource(name))));
        }
        return m.toString();
    }

    private List<String> proNames() throws IOException {
        try (Stream<Path> files = Files.walk(pro)) {
            return files.filter(f -> f.toString().endsWith(".js") && Files.isRegularFile(f))
                    .map(f -> pro.relativize(f).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    private String proSource(String name) throws IOException {
        if (!proNames().contains(name)) throw new Refusal(404, "Не найдено");
        return Files.readString(pro.resolve(name));
    }

    private static String sha(String text) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            s.append(String.format("%02x", b));
        return s.toString();
    }

    private static final class Refusal extends IOException {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }
}
