/*
 * Robolectric tests of the account flow (sign-up, sign-in, sign-out, refresh, paid Pro scripts and
 * throttled stats) against an in-memory ApiServer. Each test drives the app through Page, calling
 * PianoAndroid methods as the web page would and reading the scripts the app sends back to the
 * page. The tests also read and change the server's maps directly (users, tokens, stats, log) to
 * set up or check what the app did over HTTP. Each test gets a fresh server on the port of the
 * second entry in Config.API and a ready page, and the server is stopped after the test.
 */
package ru.telsania.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Работы 9–11: аккаунт, Pro-материалы и статистика через заглушку сервера. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptEngine.class)
public class AccountTest {

    /**
     * Folder whose .js files the server offers as Pro scripts; tests write into it before the app
     * asks for the manifest.
     */
    @Rule public TemporaryFolder pro = new TemporaryFolder();
    private ApiServer server;
    private Page page;

    @Before public void open() throws Exception {
        KeyStoreProvider.install();
        // Installed before the page is built so the app's http requests use this handler. A repeat
        // install in the same JVM keeps the first factory.
        AndroidHttp.install();
        // keys.api задаёт pom: закрытый порт первым, заглушка сервера вторым
        server = new ApiServer(URI.create(ru.telsania.keys.Config.API[1]).getPort(), pro.getRoot());
        // ready() returns only after the startup pianoConnection script, so later awaits see only
        // what each test causes.
        page = new Page().ready();
    }

    /**
     * The port is fixed by Config, so each server has to free it before the next test binds the
     * same one.
     */
    @After public void close() { server.stop(); }

    @Test public void registerThenLoginKeepsTheAccount() throws Exception {
        page.call("register", "Аня", "a@b.ru", "secret1");
        // await consumes scripts up to the match, so the await after login cannot pick up the
        // result from register.
        assertEquals("window.pianoAuthResult(true)", page.await("window.pianoAuthResult("));
        page.call("login", "a@b.ru", "secret1");
        assertEquals("window.pianoAuthResult(true)", page.await("window.pianoAuthResult("));
        String account = page.await("window.pianoAccount(");
        // The account JSON reaches the page as a quoted string argument, so its quotes appear as
        // \" inside the script; this is why the expected text has escaped backslashes.
        assertTrue(account, account.contains("\\\"loggedIn\\\":true") && account.contains("a@b.ru")
            && account.contains("Аня"));
    }

    @Test public void wrongPasswordGivesTheServersText() throws Exception {
        registered();
        // The server answers 401 with its own error text, and the app passes that text to the page
        // unchanged.
        page.call("login", "a@b.ru", "wrong");
        assertEquals("window.pianoAuthResult(false, \"Неверный e-mail или пароль\")",
            page.await("window.pianoAuthResult("));
    }

    @Test public void noHostGivesTheConnectivityText() throws Exception {
        // With the server stopped neither configured host answers, so the app reports the
        // connectivity text instead of a server message.
        server.stop();
        page.call("login", "a@b.ru", "secret1");
        assertEquals("window.pianoAuthResult(false, \"Нет связи с сервером. Проверьте интернет.\")",
            page.await("window.pianoAuthResult("));
    }

    @Test public void logoutForgets() throws Exception {
        registered();
        page.call("logout");
        assertEquals("window.pianoAccount(\"{\\\"loggedIn\\\":false}\")", page.await("window.pianoAccount("));
        // Registration made exactly one token, so an empty map shows the logout request reached
        // the server.
        assertTrue(server.tokens.isEmpty());
    }

    @Test public void refreshLogsOutWhenTheServerForgetsTheUser() throws Exception {
        registered();
        // Without tokens every bearer request gets 401, and the test expects refresh to turn that
        // into a logged-out account.
        server.tokens.clear();
        page.call("refresh");
        assertEquals("window.pianoAccount(\"{\\\"loggedIn\\\":false}\")", page.await("window.pianoAccount("));
    }

    @Test public void proNeedsASubscription() throws Exception {
        registered();
        // New users have vip false and until null, so the Pro endpoint refuses with 402 and this
        // text.
        page.call("loadPro");
        assertEquals("window.pianoProReady(false, \"Нужна подписка\")", page.await("window.pianoProReady("));
    }

    @Test public void paidProBootsInOrderThenFromTheCache() throws Exception {
        // The server boots files in name order, so "a.js" runs before "b/c.js", which reads
        // window.a.
        Files.writeString(pro.newFile("a.js").toPath(), "window.a = 1");
        pro.newFolder("b");
        Files.writeString(pro.newFile("b/c.js").toPath(), "window.c = window.a + 1");
        registered();
        // Оплату даёт только тест: заглушка сервера всех регистрирует без подписки.
        server.users.get("a@b.ru").getJSONObject("sub").put("vip", true);
        // The user object changed above is the same one /api/me returns, so this refresh is what
        // shows the app a paid account.
        page.call("refresh");
        page.await("window.pianoAccount(");
        // The first pass downloads the files and the second must run them from the cache. The
        // check on the log below requires exactly one request for a.js across both passes.
        for (int load = 0; load < 2; load++) {
            int from = page.seen();
            page.call("loadPro");
            assertEquals("window.pianoProReady(true)", page.await("window.pianoProReady("));
            // Only the scripts recorded between the loadPro call and its result, so boot order is
            // checked for this pass alone.
            List<String> run = ScriptEngine.scripts.subList(from, page.seen());
            assertTrue(run.toString(), run.indexOf("window.a = 1") < run.indexOf("window.c = window.a + 1")
                && run.indexOf("window.a = 1") >= 0);
        }
        assertEquals(1, server.log.stream().filter(l -> l.contains("/api/app/pro/a.js")).count());
        // The cached copies under noBackupFilesDir/pro must not hold the scripts' source text as
        // written.
        for (File f : new File(page.activity.getNoBackupFilesDir(), "pro").listFiles())
            assertFalse(Files.readString(f.toPath()).contains("window"));
    }

    @Test public void statsReachTheServerOnceInTenMinutes() throws Exception {
        registered();
        page.call("sendStats", "{\"days\":1}");
        page.call("sendStats", "{\"days\":2}");
        page.call("refresh");
        page.await("window.pianoAccount(");
        // The server keeps only the last stats per user, so days=1 shows that the second call,
        // made right after the first, never reached it.
        assertEquals(1, server.stats.get("a@b.ru").getInt("days"));
    }

    private void registered() throws Exception {
        page.call("register", "Аня", "a@b.ru", "secret1");
        assertEquals("window.pianoAuthResult(true)", page.await("window.pianoAuthResult("));
        // Consumes the account script from registration, so a later await on pianoAccount sees
        // only the next one.
        page.await("window.pianoAccount(");
    }
}
