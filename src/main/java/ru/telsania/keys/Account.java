/*
 * Keeps the signed-in account and serves paid script files, using a JSON HTTP API. Login and
 * register post credentials and store three things in the "account" preferences: the returned
 * token, encrypted with an AES-GCM key kept in the Android Keystore; the user object; and a check
 * time. refresh and bootFiles update that check time, and localSub counts the cached subscription
 * as active only within OFFLINE_GRACE seconds of it. proFile looks up each file's expected hash in
 * the manifest that bootFiles saved, and caches encrypted copies tied to that hash. Every network
 * call goes through request, which moves across the configured hosts when a connection fails.
 */
package ru.telsania.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account state and the Pro files.
 *
 * The token is stored encrypted: a key that never leaves the Android Keystore
 * encrypts it with AES-GCM, and only the ciphertext touches disk, so a copied
 * prefs file is useless without this device's keystore.
 *
 * Pro files are cached the same way (per device, in noBackupFilesDir). Each
 * cache entry is bound to the manifest's hash for that file: if it still
 * matches we serve the cache, otherwise we re-fetch. When the subscription
 * is no longer active we drop the cache.
 */
final class Account {

    /** How long we keep working with no way to check the subscription. */
    static final long OFFLINE_GRACE = 7 * 24 * 3600L;
    /**
     * Alias of the single keystore entry used for both the token and cached files. key() creates
     * it on first use. With a different alias every stored ciphertext fails to decrypt, and
     * token() then drops the token.
     */
    private static final String KEY_ALIAS = "pervyi-akkord-store";

    private final Context ctx;
    private final SharedPreferences prefs;
    /**
     * Flat directory of encrypted Pro files, each named by sha(name). clearCache deletes its
     * entries but leaves the directory.
     */
    private final File cacheDir;
    /**
     * Index into Config.API of the last host that answered. It is volatile, so a host switch made
     * by one thread is seen by requests on other threads.
     */
    private volatile int api;

    /** A non-2xx answer. The status tells us if "logged out" is really true. */
    static final class HttpError extends IOException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    Account(Context context) {
        ctx = context.getApplicationContext();
        prefs = ctx.getSharedPreferences("account", Context.MODE_PRIVATE);
        cacheDir = new File(ctx.getNoBackupFilesDir(), "pro");
    }

    /**
     * Decrypts the token on every call. A token that no longer decrypts is removed here as a side
     * effect, and the answer becomes false.
     */
    boolean loggedIn() { return token() != null; }

    /**
     * Epoch seconds. Every stored time (checked, statsAt, until) uses this unit.
     */
    private long now() { return System.currentTimeMillis() / 1000; }

    /** JSON for the WebView. Says what we know and whether we may still count
        on it without asking the server. */
    synchronized String state(boolean offline) {
        try {
            JSONObject r = new JSONObject();
            String userJson = prefs.getString("user", null);
            // Both the token and the user object are required. If either is missing, the state
            // reports logged out.
            if (token() == null || userJson == null) return r.put("loggedIn", false).toString();
            JSONObject user = new JSONObject(userJson);
            r.put("loggedIn", true)
             .put("email", user.optString("email"))
             .put("name", user.optString("name"));
            // sub comes from localSub, so it is already inactive once the grace window has passed.
            // offline is only echoed from the caller.
            r.put("sub", localSub(user)).put("offline", offline)
             .put("checkedAt", prefs.getLong("checked", 0));
            return r.toString();
        } catch (Exception e) {
            // Any parse or keystore failure is reported as logged out instead of being thrown into
            // the WebView.
            return "{\"loggedIn\":false}";
        }
    }

    /* What the server last told us, valid only inside the grace window. */
    private JSONObject localSub(JSONObject user) throws Exception {
        JSONObject s = user.optJSONObject("sub");
        if (s == null) s = new JSONObject();
        boolean vip = s.optBoolean("vip");
        // until is in epoch seconds. A null or missing value becomes 0, meaning no end date.
        long until = s.isNull("until") ? 0 : s.optLong("until");
        long checked = prefs.getLong("checked", 0);
        // Example: checked 8 days ago gives 691200, which is not below 604800, so the state is
        // stale and inactive even for vip. A checked value of 0 (never checked) is always stale.
        boolean fresh = (now() - checked) < OFFLINE_GRACE;
        boolean active = fresh && (vip || until > now());
        return new JSONObject()
                .put("active", active)
                .put("vip", vip)
                .put("until", until > 0 ? until : JSONObject.NULL);
    }

    /**
     * Applies the same rule as the sub field of state(). Any failure counts as inactive, and
     * proFile and the offline path of bootFiles rely on that.
     */
    synchronized boolean subActive() {
        try {
            String userJson = prefs.getString("user", null);
            if (token() == null || userJson == null) return false;
            return localSub(new JSONObject(userJson)).optBoolean("active");
        } catch (Exception e) { return false; }
    }

    /* -- auth ---------------------------------------------------------- */

    void login(String email, String password) throws Exception {
        // Sent without a token, since none exists yet. A non-2xx answer surfaces as HttpError and
        // nothing is saved.
        saveLogin(request("POST", "/api/login", new JSONObject()
                .put("email", email).put("password", password)
                .put("client", "app").put("device", deviceName()).toString(), false));
    }

    void register(String name, String email, String password) throws Exception {
        saveLogin(request("POST", "/api/register", new JSONObject()
                .put("name", name).put("email", email).put("password", password)
                .put("agree", true)
                .put("client", "app").put("device", deviceName()).toString(), false));
    }

    /**
     * Expects {token, user}. getString and getJSONObject throw on either missing, before anything
     * is written. Cached Pro files are cleared so nothing fetched under an earlier login is
     * served, and checked is set to now so the grace window starts fresh.
     */
    private synchronized void saveLogin(String body) throws Exception {
        JSONObject o = new JSONObject(body);
        String token = o.getString("token");
        clearCache();
        prefs.edit()
             .putString("token", encrypt(token.getBytes(StandardCharsets.UTF_8)))
             .putString("user", o.getJSONObject("user").toString())
             .putLong("checked", now())
             .apply();
    }

    /** Pull the fresh subscription state. @return false if we couldn't (offline). */
    boolean refresh() throws Exception {
        // Without a token there is nothing to check. This is reported as success, not as offline.
        if (token() == null) return true;
        // HttpError is caught before IOException because it is a subclass. In the other order,
        // every server refusal would be treated as offline.
        try {
            JSONObject me = new JSONObject(request("GET", "/api/me", null, true));
            synchronized (this) {
                // The /api/me answer is stored as the user object, in the same slot the login
                // response's user filled.
                prefs.edit().putString("user", me.toString())
                     .putLong("checked", now()).apply();
            }
            // A lapsed subscription drops the cached files at once.
            if (!localSub(me).optBoolean("active")) clearCache();
            return true;
        } catch (HttpError e) {
            // 401/403: the account itself is gone or banned, so forget it.
            // Any other status is the server up but refusing us, which is
            // no reason to log out.
            if (e.status == 401 || e.status == 403) forget();
            return true;
        } catch (IOException e) {
            return false; // no network: keep offline mode
        }
    }

    void logout() {
        // Server-side logout is best-effort. Any failure, including having no network, is ignored,
        // and local state is forgotten anyway.
        try { if (token() != null) request("POST", "/api/logout", "{}", true); }
        catch (Exception ignored) {}
        forget();
    }

    synchronized void forget() {
        // clear() removes every key in these preferences, including the saved manifest and
        // statsAt, not only the token.
        prefs.edit().clear().apply();
        clearCache();
    }

    /** Send a growth snapshot, at most once every ten minutes. */
    void sendStats(String statsJson) throws Exception {
        // Throttle example: with statsAt 1000 and now 1500, 500 is below 600, so nothing is sent.
        // statsAt advances only after a successful request, so a failure is retried on the next
        // call.
        long last = prefs.getLong("statsAt", 0);
        if (token() == null || (now() - last) < 600) return;
        // statsJson must parse as a JSON object; it is sent wrapped as {stats: ...}.
        JSONObject s = new JSONObject(statsJson);
        request("POST", "/api/me/stats", new JSONObject().put("stats", s).toString(), true);
        prefs.edit().putLong("statsAt", now()).apply();
    }

    /* -- pro files ----------------------------------------------------- */

    /** @return the boot order; throws if neither the server nor a saved manifest can give it. */
    List<String> bootFiles() throws Exception {
        JSONObject manifest;
        try {
            // A fresh manifest is saved for the offline path and for expectedHash. It also counts
            // as a subscription check.
            manifest = new JSONObject(request("GET", "/api/app/pro", null, true));
            prefs.edit().putString("manifest", manifest.toString())
                 .putLong("checked", now()).apply();
        } catch (HttpError e) {
            // 401/403 forget the account. On 402 the cache is dropped and refresh pulls the new
            // subscription state, so subActive and state() reflect it. The error is still rethrown
            // either way.
            if (e.status == 401 || e.status == 403) forget();
            if (e.status == 402) { clearCache(); refresh(); }
            throw e;
        } catch (IOException e) {
            // No network: fall back to the last manifest, if our own
            // grace period still lets the subscription count.
            if (!subActive()) throw e;
            String saved = prefs.getString("manifest", null);
            if (saved == null) throw e;
            manifest = new JSONObject(saved);
        }
        List<String> files = new ArrayList<>();
        // boot must be an array of file names in load order. getJSONArray throws if it is absent.
        JSONArray boot = manifest.getJSONArray("boot");
        for (int i = 0; i < boot.length(); i++) files.add(boot.getString(i));
        return files;
    }

    /** Source of one Pro file, cache-first when its hash still matches. */
    String proFile(String name) throws Exception {
        // Names are lowercase relative paths ending in .js, at most 84 characters (1 + up to 80 +
        // 3). The extra .. check rejects parent segments the pattern would accept, such as
        // a/../b.js.
        if (!name.matches("[a-z0-9][a-z0-9/_.-]{0,80}\\.js") || name.contains(".."))
            throw new IOException("bad name");
        // Checked before any cache read, so cached copies are not served once the subscription is
        // no longer active.
        if (!subActive()) throw new HttpError(402, "Нужна подписка");
        // Null when the saved manifest does not list the file. In that case the cache is neither
        // read nor written.
        String hash = expectedHash(name);
        // Hashing the name maps nested paths onto one flat directory.
        File slot = new File(cacheDir, sha(name));
        if (hash != null && slot.isFile()) {
            try {
                // A slot file holds the ASCII base64 that encrypt produces.
                byte[] raw = decrypt(new String(Files.readAllBytes(slot.toPath()),
                        StandardCharsets.US_ASCII));
                String text = new String(raw, StandardCharsets.UTF_8);
                int nl = text.indexOf('\n');
                // The plain layout is "//" + hash, a newline, then the source. A different hash
                // means the manifest has changed, so the entry is refetched and overwritten.
                if (nl > 0 && text.substring(0, nl).equals("//" + hash))
                    return text.substring(nl + 1);
            } catch (Exception ignored) {} // unreadable/corrupt: refetch
        }
        String src = request("GET", "/api/app/pro/" + name, null, true);
        // Cache is best-effort: if we can't store it we still serve the
        // source, we just refetch next time.
        if (hash != null) {
            cacheDir.mkdirs();
            // FileOutputStream truncates an existing slot before the new ciphertext is written.
            try (OutputStream out = new FileOutputStream(slot)) {
                out.write(encrypt(("//" + hash + "\n" + src)
                        .getBytes(StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (Exception ignored) {}
        }
        return src;
    }

    /**
     * Scans the saved manifest's files array in order; the first name match wins. A missing
     * manifest, a missing array or a parse error gives null.
     */
    private String expectedHash(String name) {
        try {
            JSONObject manifest = new JSONObject(prefs.getString("manifest", "{}"));
            JSONArray files = manifest.optJSONArray("files");
            if (files == null) return null;
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                if (name.equals(f.optString("name"))) return f.optString("hash");
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Deletes only direct children, which is all proFile creates. A missing directory makes
     * listFiles return null, and the call does nothing.
     */
    void clearCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) for (File f : files) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    /* -- http ---------------------------------------------------------- */

    /** Current API host base URL (no trailing slash). */
    String base() { return Config.API[api % Config.API.length]; }

    /**
     * Request with host fallback: try each configured host in turn, starting
     * with the last one that answered, and stick with the one that answers.
     * Only network failures (host not found, refused, timed out, TLS) trigger
     * fallback. An HTTP error from a host we reached (401, 402, ...) is a real
     * answer and is rethrown as-is.
     */
    private String request(String method, String path, String body, boolean withToken)
            throws IOException {
        // Example with two hosts and api = 1: host 1 is tried, then host 0. If host 0 answers, api
        // becomes 0 and later calls start there.
        IOException lastFailure = null;
        for (int i = 0; i < Config.API.length; i++) {
            int idx = (api + i) % Config.API.length;
            try {
                // HttpError and any other IOException leave the loop at once, so an answer from a
                // reached host is never retried on another host.
                String result = request(Config.API[idx], method, path, body, withToken);
                api = idx; // remember the host that works
                return result;
            } catch (UnknownHostException | ConnectException
                    | SocketTimeoutException | SSLException e) {
                lastFailure = e; // unreachable host: try the next one
            }
        }
        // Reached only when every host failed to connect. The last such error is thrown.
        throw lastFailure;
    }

    /** One attempt against one host. Non-2xx becomes HttpError (typed status). */
    private String request(String base, String method, String path, String body,
                           boolean withToken) throws IOException {
        // disconnect in finally releases the connection on every path, including thrown errors.
        HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
        try {
            c.setRequestMethod(method);
            // 15 s to connect and 30 s per read. Exceeding either raises SocketTimeoutException,
            // which the caller treats as an unreachable host.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(false); // never let a token follow a redirect
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "PervyiAkkord-Android");
            if (withToken) {
                String token = token();
                // A missing or undecryptable token fails as 401 without contacting the server.
                // Callers that map 401 to forget() then clear the account.
                if (token == null) throw new HttpError(401, "Нужно войти");
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] raw = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // A fixed length avoids chunked encoding. The length is in bytes, not characters.
                c.setFixedLengthStreamingMode(raw.length);
                try (OutputStream out = c.getOutputStream()) { out.write(raw); }
            }
            int code = c.getResponseCode();
            // getErrorStream may return null; that gives an empty body.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : read(in);
            // 3xx also fails, since redirects are not followed.
            if (code >= 300) {
                String msg = "Ошибка сервера (" + code + ")";
                // Uses the server's JSON error field when present. A non-JSON body keeps the
                // generic message.
                try { msg = new JSONObject(text).optString("error", msg); } catch (Exception ignored) {}
                throw new HttpError(code, msg);
            }
            return text;
        } finally { c.disconnect(); }
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n, total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The limit is checked before each write, so at most about 20 MB is buffered
                // before the read stops.
                if (total > 20_000_000) throw new IOException("too big");
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String deviceName() {
        String name = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // Capped at 60 characters; a 75-character name keeps its first 60.
        return name.length() > 60 ? name.substring(0, 60) : name;
    }

    /* -- at-rest encryption ------------------------------------------- */

    /* The keystore key is non-exportable and bound to this app install.
       An entry that can't be decrypted is dropped and the user logs in again. */

    private synchronized String token() {
        String enc = prefs.getString("token", null);
        if (enc == null) return null;
        try {
            return new String(decrypt(enc), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A token that will not decrypt, for example under a regenerated key, is removed so
            // loggedIn turns false. The stored user object stays.
            prefs.edit().remove("token").apply();
            return null;
        }
    }

    /**
     * Reuses the alias entry. Only on first use does it generate a 256-bit AES key limited to GCM
     * with no padding, matching the cipher below.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore is initialised with load(null); it takes no stream or password.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS))
            return ((KeyStore.SecretKeyEntry)ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        KeyGenerator gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    /** AES-GCM. Layout: base64(iv ‖ ciphertext ‖ tag). */
    private String encrypt(byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        // The IV is generated by the cipher, not the caller. For GCM it is 12 bytes, and decrypt
        // depends on that.
        byte[] iv = c.getIV();
        // The result carries the 16-byte tag at its end. A 5-byte plaintext gives 12 + 5 + 16 = 33
        // bytes before base64.
        byte[] ct = c.doFinal(plain);
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private byte[] decrypt(String enc) throws Exception {
        byte[] buf = Base64.decode(enc, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Takes the first 12 bytes as the IV and uses a 128-bit tag. A wrong key or truncated or
        // altered data fails in doFinal, and callers treat that as unreadable.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, buf, 0, 12));
        return c.doFinal(buf, 12, buf.length - 12);
    }

    private static String sha(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder s = new StringBuilder();
        // Hex of the first 16 digest bytes, so every result is exactly 32 lowercase hex digits.
        for (int i = 0; i < 16; i++) s.append(String.format("%02x", d[i]));
        return s.toString();
    }
}
