/*
 * The start's console: Robolectric is the Android host here, and this runs the real app in it,
 * MainActivity from the launcher intent, with the stand-in API server and keystore. Lines from
 * standard input play the page (calls on PianoAndroid, asking for the microphone) and the device
 * (dialogs, permission answers, the file picker, back, leaving and coming back, the reminder's
 * alarm, the clock, the MIDI instruments of Instrument: plug in, pull out, advertise, play bytes); it prints what a person would see: the page's scripts, dialogs, toasts,
 * notifications, permissions asked, activities started, and when the activity finishes.
 */
package ru.telsania.keys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Console {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs its hosts as tests; this one is the console's session. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ScriptEngine.class)
    public static class Host {
        private ActivityController<MainActivity> controller;
        private MainActivity activity;
        private Object page;
        private int dialogs, toasts, notifications;
        private ShadowActivity.PermissionsRequest asked;
        private ShadowActivity.IntentForResult picker;
        private boolean finished;

        @Test public void run() throws Exception {
            KeyStoreProvider.install();
            AndroidHttp.install();
            Instrument.install();
            ApiServer server = new ApiServer(0, Files.createTempDirectory("pro").toFile());
            // Сначала закрытый порт, затем заглушка сервера: работает переход на запасной хост.
            System.setProperty("keys.api", "http://127.0.0.1:1," + server.url());
            ScriptEngine.print = true;
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.telsania.keys");
            controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            activity = controller.get();
            WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            page = shadowOf(web).getJavascriptInterface("PianoAndroid");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.println("> готово; строки: вызовы PianoAndroid (ready, login e-mail пароль, ...), mic [origin],"
                + " pick N, cancel, allow, deny, file путь, back true|false, leave, alarm, time 90s|10m|2h|1d,"
                + " plug, unplug, advertise, play 90 3c 64");
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try { play(line, web); } catch (Exception e) { System.out.println("ошибка: " + e); }
                settle();
            }
            server.stop();
        }

        private void play(String line, WebView web) throws Exception {
            String[] word = line.split(" ", 2);
            String rest = word.length > 1 ? word[1] : "";
            switch (word[0]) {
                case "mic":
                    String origin = rest.isEmpty() ? "file:///android_asset/index.html" : rest;
                    shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                        @Override public Uri getOrigin() { return Uri.parse(origin); }
                        @Override public String[] getResources() { return new String[]{ RESOURCE_AUDIO_CAPTURE }; }
                        @Override public void grant(String[] resources) { System.out.println("микрофон: разрешён " + Arrays.toString(resources)); }
                        @Override public void deny() { System.out.println("микрофон: отказано"); }
                    });
                    break;
                case "pick": shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(rest)); break;
                case "cancel":
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) dialog.cancel();
                    else if (picker != null) answer(Activity.RESULT_CANCELED, null);
                    break;
                case "allow": case "deny":
                    boolean allow = word[0].equals("allow");
                    if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // Ответ приходит тем же путём, что и от системного диалога разрешений.
                    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                        Activity.RESULT_OK, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                    break;
                case "file": answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile()))); break;
                case "back": ScriptEngine.back = rest.isEmpty() ? "true" : rest; activity.onBackPressed(); break;
                case "leave": controller.pause().stop().restart().start().resume(); break;
                case "alarm":
                    AlarmManager alarms = activity.getSystemService(AlarmManager.class);
                    new Reminders().onReceive(activity, shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                        .operation).getSavedIntent());
                    break;
                case "time":
                    long n = Long.parseLong(rest.substring(0, rest.length() - 1));
                    long unit = "smhd".indexOf(rest.charAt(rest.length() - 1));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n * new long[]{ 1, 60, 3600, 86400 }[(int) unit]));
                    break;
                case "plug": Instrument.plugIn(); break;
                case "unplug": Instrument.pullOut(); break;
                case "advertise": Instrument.advertise(); break;
                case "play":
                    String[] hex = rest.split(" +");
                    byte[] bytes = new byte[hex.length];
                    for (int i = 0; i < hex.length; i++) bytes[i] = (byte) Integer.parseInt(hex[i], 16);
                    Instrument.play(bytes);
                    break;
                default: callPage(word[0], rest);
            }
        }

        /** A PianoAndroid call: the last argument takes the rest of the line. */
        private void callPage(String name, String rest) throws Exception {
            for (Method m : page.getClass().getMethods()) {
                if (!m.getName().equals(name) || m.getDeclaringClass() == Object.class) continue;
                Class<?>[] types = m.getParameterTypes();
                String[] given = types.length == 0 ? new String[0] : rest.split(" ", types.length);
                if (given.length != types.length) continue;
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(given[i])
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(given[i]) : given[i];
                m.setAccessible(true);
                Object value = m.invoke(page, args);
                if (value != null) System.out.println("= " + value);
                return;
            }
            System.out.println("нет такого вызова: " + name);
        }

        /** The system picker's answer, given to the activity that asked. */
        private void answer(int result, Intent data) {
            shadowOf(activity).callOnActivityResult(picker.requestCode, result, data);
            picker = null;
        }

        /** Lets the app's threads and the network answer, then prints what is new on screen. */
        private void settle() throws InterruptedException {
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (; dialogs < shown.size(); dialogs++) {
                Dialog d = shown.get(dialogs);
                if (d instanceof AlertDialog) {
                    ShadowAlertDialog a = shadowOf((AlertDialog) d);
                    System.out.println("диалог: " + a.getTitle() + (android.text.TextUtils.isEmpty(a.getMessage()) ? "" : " — " + a.getMessage()));
                    ListView items = ((AlertDialog) d).getListView();
                    if (items != null) for (int i = 0; i < items.getCount(); i++) System.out.println("  " + i + ": " + items.getItemAtPosition(i));
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("тост: " + ShadowToast.getTextOfLatestToast());
            }
            List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
            for (; notifications < posted.size(); notifications++) {
                Notification n = posted.get(notifications);
                System.out.println("уведомление: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
            if (last != null && last != asked) {
                asked = last;
                System.out.println("разрешение: " + String.join(", ", last.requestedPermissions));
            }
            for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; )
                picker = r;
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                System.out.println("запуск: " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
            if (activity.isFinishing() && !finished) { finished = true; System.out.println("активность закрыта"); }
        }
    }
}
