/*
 * Test helper that launches MainActivity from the launcher intent, finds its WebView and the
 * PianoAndroid object, and calls that object's methods by reflection as the page's JavaScript
 * would. The constructor clears ScriptEngine.scripts and installs Instrument before building the
 * activity, so each Page starts with an empty record. await then walks that record with the seen
 * cursor, matching each script at most once.
 */
package ru.telsania.keys;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Приложение из лаунчера и страница, которая зовёт PianoAndroid (тесты с тенью ScriptEngine). */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    private final Object controls;
    /**
     * Index of the next recorded script that await will inspect. Every script before it has been
     * consumed, whether it matched or not.
     */
    private int seen;

    Page() {
        ScriptEngine.scripts.clear();
        Instrument.install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.telsania.keys");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        controls = shadowOf(web).getJavascriptInterface("PianoAndroid");
    }

    /** Вызов PianoAndroid так, как его делает страница. */
    Object call(String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, so the caller's boxed arguments
        // must already fit the parameter types.
        for (Method m : controls.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Lets invoke work even when the class declaring the interface is not public.
                m.setAccessible(true);
                Object value = m.invoke(controls, args);
                // Runs what the call queued on the main looper before returning, so quick results
                // are already recorded.
                shadowOf(Looper.getMainLooper()).idle();
                return value;
            }
        throw new NoSuchMethodException(name);
    }

    /** Страница готова: ready и его pianoConnection. */
    Page ready() throws Exception {
        call("ready");
        await("window.pianoConnection(");
        return this;
    }

    /** Ждёт следующий скрипт страницы с этим началом, прокручивая главный поток. */
    String await(String prefix) throws InterruptedException {
        // Tries up to 1000 rounds with a 10 ms sleep, about 10 seconds, which leaves room for
        // background threads such as network calls before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (seen < ScriptEngine.scripts.size()) {
                String script = ScriptEngine.scripts.get(seen++);
                // Scripts that do not match are skipped for good, so a later await cannot find
                // them.
                if (script.startsWith(prefix)) return script;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("нет " + prefix);
    }

    /** Скрипты, отправленные после последнего await. */
    int seen() { return seen; }
}
