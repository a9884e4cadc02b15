/*
 * Stand-in for the WebView's script engine, as a Robolectric shadow: it keeps each script that the
 * app evaluates in the page, in order, and answers evaluateJavascript's callback on the main
 * thread, as a page would, so that chained scripts go on one after another and back gets the
 * page's answer. Under the console it prints each script.
 */
package ru.telsania.keys;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptEngine extends ShadowWebView {

    /** Every script evaluated, in order. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** The page's answer to window.pianoBack(). */
    public static String back = "true";
    /** The console prints each script. */
    public static boolean print;

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (print) System.out.println("страница: " + script);
        String value = script.equals("window.pianoBack()") ? back : "null";
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
    }
}
