/*
 * Checks, without the ScriptEngine shadow, that launching the package's launcher intent sets up
 * MainActivity with a WebView as the first child of the content view. That WebView must have
 * loaded the bundled index.html and expose PianoAndroid, and the "practice" notification channel
 * must exist.
 */
package ru.telsania.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Работа 1: приложение открывается из лаунчера. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void launcherOpensThePage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ru.telsania.keys");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Page finds the WebView in the same place, so this layout is what the other tests rely
        // on.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("practice"));
        assertNotNull(page.getJavascriptInterface("PianoAndroid"));
    }
}
