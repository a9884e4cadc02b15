/*
 * Robolectric tests of the device-facing PianoAndroid calls: opening and saving files through the
 * system picker, microphone access, the practice reminder, opening the site, back handling and
 * reload. Each test works on a ready Page and a ShadowActivity of its activity. pick answers the
 * picker the app starts with a chosen file, and askMicrophone hands a fake PermissionRequest to
 * the WebView's chrome client and records grant or deny. Results are read from page scripts,
 * toasts, started intents, scheduled alarms and posted notifications.
 */
package ru.telsania.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Работы 5–8 и 12–14: микрофон, файлы, напоминание, сайт, back и перезагрузка. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptEngine.class)
public class ControlsTest {

    /**
     * Temporary files that stand for what the user picks in the file dialog.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Page page;
    private ShadowActivity screen;

    @Before public void open() throws Exception {
        // Set before the page is built. ScriptEngine.back is static, so each test resets it to
        // "true", the answer that keeps the activity open; backAsksThePage switches it to "false".
        ScriptEngine.back = "true";
        page = new Page().ready();
        screen = shadowOf(page.activity);
    }

    @Test public void openFileSendsItsNameAndBase64() throws Exception {
        File notes = folder.newFile("notes.txt");
        Files.writeString(notes.toPath(), "hi");
        pick("openFile", notes);
        // "aGk=" is base64 of "hi": bytes 0x68 0x69 give the 6-bit groups 26, 6 and 36, which are
        // "aGk", and one '=' pads the missing third byte.
        assertEquals("window.pianoFile && window.pianoFile(\"notes.txt\",\"aGk=\")", page.await("window.pianoFile"));
        File big = folder.newFile("big.bin");
        // An 8,000,001-byte file is expected to end in the read-error toast rather than reach the
        // page.
        Files.write(big.toPath(), new byte[8_000_001]);
        pick("openFile", big);
        assertEquals("Не удалось прочитать файл", ShadowToast.getTextOfLatestToast());
    }

    @Test public void saveWritesTextAndBinary() throws Exception {
        File text = folder.newFile("a.json");
        pick("saveFile", text, "a.json", "{\"a\":1}");
        assertEquals("{\"a\":1}", Files.readString(text.toPath()));
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        File binary = folder.newFile("a.bin");
        pick("saveBinary", binary, "a.bin", "", "AAH/");
        // "AAH/" decodes as 000000 000000 000111 111111, which gives the bytes 0x00, 0x01 and
        // 0xFF; 0xFF is -1 as a Java byte.
        assertArrayEquals(new byte[]{ 0, 1, -1 }, Files.readAllBytes(binary.toPath()));
        // "A" is not valid base64, so the app has to refuse before starting a picker, which the
        // assertNull below checks.
        page.call("saveBinary", "b.bin", "", "A");
        assertEquals("Не удалось подготовить файл", ShadowToast.getTextOfLatestToast());
        assertNull(screen.getNextStartedActivityForResult());
    }

    @Test public void microphoneGoesByOriginAndPermission() {
        List<String> answers = new ArrayList<>();
        // A web origin is expected to be denied at once. The asset page without the permission
        // makes the app ask the system instead, so only one answer is recorded here.
        askMicrophone("https://example.com/", answers);
        askMicrophone("file:///android_asset/index.html", answers);
        assertEquals(List.of("deny"), answers);
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertArrayEquals(new String[]{ Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
        // Answering the system request with a denial settles the pending page request with a
        // second deny and a toast.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals(List.of("deny", "deny"), answers);
        assertEquals("Без доступа к микрофону приложение не услышит акустическое пианино",
            ShadowToast.getTextOfLatestToast());
        // Once the permission is granted, the asset page gets RESOURCE_AUDIO_CAPTURE without a new
        // system request.
        screen.grantPermissions(Manifest.permission.RECORD_AUDIO);
        askMicrophone("file:///android_asset/index.html", answers);
        assertEquals(List.of("deny", "deny", "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    @Test public void reminderIsClampedArmedAndShowsTheStreak() throws Exception {
        page.call("setReminder", true, 25, 30);
        // Hour 25 comes back clamped to 23, and the minute is kept.
        assertEquals("{\"on\":true,\"hour\":23,\"minute\":30,\"allowed\":false}", page.call("reminder"));
        ShadowAlarmManager alarms = shadowOf(page.activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The check compares minutes since midnight: 23 * 60 + 30 = 1410.
        assertEquals(23 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // The intent saved in the alarm's PendingIntent is passed straight to Reminders.onReceive,
        // as if the alarm had fired.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        NotificationManager shown = page.activity.getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        page.call("notePractice", Reminders.day(now), 3);
        new Reminders().onReceive(page.activity, fired);
        // With practice noted for today, the reminder posts nothing.
        assertEquals(0, shadowOf(shown).size());
        // 86,400,000 ms is one day, so the last practice is now yesterday's. The reminder must
        // then post notification 7, whose title carries the 3 passed here.
        page.call("notePractice", Reminders.day(now - 86_400_000L), 3);
        new Reminders().onReceive(page.activity, fired);
        Notification n = shadowOf(shown).getNotification(7);
        assertEquals("Серия 3 дня — не прерывай!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test public void openSiteViewsTheBaseAndPath() throws Exception {
        page.call("openSite", "/pro");
        Intent view = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The site address is Config.API[0] with the path appended as given.
        assertEquals(Uri.parse(ru.telsania.keys.Config.API[0] + "/pro"), view.getData());
        page.call("openSite", "/pro page");
        // A path containing a space is expected to start nothing.
        assertNull(screen.getNextStartedActivity());
    }

    @Test public void backAsksThePage() throws Exception {
        page.activity.onBackPressed();
        page.await("window.pianoBack()");
        // With back set to "true" the page takes the press, and the activity stays open.
        assertFalse(page.activity.isFinishing());
        ScriptEngine.back = "false";
        page.activity.onBackPressed();
        page.await("window.pianoBack()");
        assertTrue(page.activity.isFinishing());
    }

    @Test public void reloadReloadsAndBackThenCloses() throws Exception {
        page.call("reload");
        // reload is expected to call WebView.reload exactly once.
        assertEquals(1, shadowOf(page.web).getReloadInvocations());
        int before = ScriptEngine.scripts.size();
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
        // After a reload, back finishes the activity without sending window.pianoBack() to the
        // page, so the script count stays the same.
        assertEquals(before, ScriptEngine.scripts.size());
    }

    /** Вызов страницы, открывающий системный диалог файлов, и ответ диалога этим файлом. */
    private void pick(String call, File file, Object... args) throws Exception {
        // The extra args go to the page call, and that call must start a picker for a result.
        page.call(call, args);
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        // Answers the picker with the file's Uri, as the system dialog would.
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Страница просит микрофон у WebChromeClient; ответы записываются. */
    private void askMicrophone(String origin, List<String> answers) {
        shadowOf(page.web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{ RESOURCE_AUDIO_CAPTURE }; }
            @Override public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            @Override public void deny() { answers.add("deny"); }
        });
        // Runs what is queued on the main looper, so an answer the client schedules there is in
        // answers before the test checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
