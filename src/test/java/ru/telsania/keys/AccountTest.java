package ru.telsania.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Работы 9–11: аккаунт, Pro-материалы и статистика через заглушку сервера. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptEngine.class)
public class AccountTest {

    @Rule public TemporaryFolder pro = new TemporaryFolder();
    private ApiServer server;
    private MainActivity activity;
    private Object page;
    private int seen;

    @Before public void open() throws Exception {
        KeyStoreProvider.install();
        AndroidHttp.install();
        ScriptEngine.scripts.clear();
        // keys.api задаёт pom: закрытый порт первым, заглушка сервера вторым
        server = new ApiServer(URI.create(ru.telsania.keys.Config.API[1]).getPort(), pro.getRoot());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.telsania.keys");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(web).getJavascriptInterface("PianoAndroid");
        call("ready");
        await("window.pianoConnection(");
    }

    @After public void close() { server.stop(); }

    @Test public void registerThenLoginKeepsTheAccount() throws Exception {
        call("register", "Аня", "a@b.ru", "secret1");
        assertEquals("window.pianoAuthResult(true)", await("window.pianoAuthResult("));
        call("login", "a@b.ru", "secret1");
        assertEquals("window.pianoAuthResult(true)", await("window.pianoAuthResult("));
        String account = await("window.pianoAccount(");
        assertTrue(account, account.contains("\\\"loggedIn\\\":true") && account.contains("a@b.ru")
            && account.contains("Аня"));
    }

    @Test public void wrongPasswordGivesTheServersText() throws Exception {
        registered();
        call("login", "a@b.ru", "wrong");
        assertEquals("window.pianoAuthResult(false, \"Неверный e-mail или пароль\")",
            await("window.pianoAuthResult("));
    }

    @Test public void noHostGivesTheConnectivityText() throws Exception {
        server.stop();
        call("login", "a@b.ru", "secret1");
        assertEquals("window.pianoAuthResult(false, \"Нет связи с сервером. Проверьте интернет.\")",
            await("window.pianoAuthResult("));
    }

    @Test public void logoutForgets() throws Exception {
        registered();
        call("logout");
        assertEquals("window.pianoAccount(\"{\\\"loggedIn\\\":false}\")", await("window.pianoAccount("));
        assertTrue(server.tokens.isEmpty());
    }

    @Test public void refreshLogsOutWhenTheServerForgetsTheUser() throws Exception {
        registered();
        server.tokens.clear();
        call("refresh");
        assertEquals("window.pianoAccount(\"{\\\"loggedIn\\\":false}\")", await("window.pianoAccount("));
    }

    @Test public void proNeedsASubscription() throws Exception {
        registered();
        call("loadPro");
        assertEquals("window.pianoProReady(false, \"Нужна подписка\")", await("window.pianoProReady("));
    }

    @Test public void paidProBootsInOrderThenFromTheCache() throws Exception {
        Files.writeString(pro.newFile("a.js").toPath(), "window.a = 1");
        pro.newFolder("b");
        Files.writeString(pro.newFile("b/c.js").toPath(), "window.c = window.a + 1");
        registered();
        // Оплату даёт только тест: заглушка сервера всех регистрирует без подписки.
        server.users.get("a@b.ru").getJSONObject("sub").put("vip", true);
        call("refresh");
        await("window.pianoAccount(");
        for (int load = 0; load < 2; load++) {
            int from = seen;
            call("loadPro");
            assertEquals("window.pianoProReady(true)", await("window.pianoProReady("));
            List<String> run = ScriptEngine.scripts.subList(from, seen);
            assertTrue(run.toString(), run.indexOf("window.a = 1") < run.indexOf("window.c = window.a + 1")
                && run.indexOf("window.a = 1") >= 0);
        }
        assertEquals(1, server.log.stream().filter(l -> l.contains("/api/app/pro/a.js")).count());
        for (File f : new File(activity.getNoBackupFilesDir(), "pro").listFiles())
            assertFalse(Files.readString(f.toPath()).contains("window"));
    }

    @Test public void statsReachTheServerOnceInTenMinutes() throws Exception {
        registered();
        call("sendStats", "{\"days\":1}");
        call("sendStats", "{\"days\":2}");
        call("refresh");
        await("window.pianoAccount(");
        assertEquals(1, server.stats.get("a@b.ru").getInt("days"));
    }

    private void registered() throws Exception {
        call("register", "Аня", "a@b.ru", "secret1");
        assertEquals("window.pianoAuthResult(true)", await("window.pianoAuthResult("));
        await("window.pianoAccount(");
    }

    /** Вызов PianoAndroid так, как его делает страница. */
    private void call(String name, Object... args) throws Exception {
        for (Method m : page.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(page, args);
                return;
            }
        throw new NoSuchMethodException(name);
    }

    /** Ждёт следующий скрипт страницы с этим началом, прокручивая главный поток. */
    private String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (seen < ScriptEngine.scripts.size()) {
                String script = ScriptEngine.scripts.get(seen++);
                if (script.startsWith(prefix)) return script;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("нет " + prefix);
    }
}
