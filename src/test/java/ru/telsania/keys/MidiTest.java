/*
 * Robolectric tests of MIDI input: USB with and without a device, turning incoming bytes into note
 * and controller scripts, two USB choices racing, pulling out and disconnecting, and the Bluetooth
 * LE permission, scan and pick. Instrument's static methods act as the devices (plugIn, pullOut,
 * advertise, play). Device lists come up as AlertDialogs that the tests click, and results are
 * read as the scripts the app sends to the page through Page.await.
 */
package ru.telsania.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Работы 2–4: MIDI-инструмент по USB и Bluetooth LE, отключение. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptEngine.class)
public class MidiTest {

    private Page page;

    @Before public void open() throws Exception {
        page = new Page().ready();
    }

    @Test public void usbWithoutDeviceSaysNotFound() throws Exception {
        page.call("usb");
        // With nothing plugged in, usb shows only a titled alert instead of a device list.
        assertEquals("MIDI-устройство не найдено", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void usbDevicePlaysNotesAndControls() throws Exception {
        connectUsb();
        // Нота, вторая нота при бегущем статусе, Note On с нулевой скоростью, педаль.
        Instrument.play((byte) 0x90, (byte) 60, (byte) 100, (byte) 62, (byte) 80, (byte) 60, (byte) 0,
            (byte) 0xB0, (byte) 64, (byte) 127);
        // await reads scripts in order, so these three must arrive in the order the bytes were
        // played.
        assertEquals("window.pianoMidi(60,true,100)", page.await("window.pianoMidi("));
        assertEquals("window.pianoMidi(62,true,80)", page.await("window.pianoMidi("));
        // Under the MIDI rule a Note On with velocity 0 is a release, so it arrives as false with
        // 0.
        assertEquals("window.pianoMidi(60,false,0)", page.await("window.pianoMidi("));
        // 0xB0 is Control Change on channel 1, and controller 64 is the sustain pedal in MIDI,
        // passed on with its value of 127.
        assertEquals("window.pianoControl && window.pianoControl(64,127)", page.await("window.pianoControl"));
    }

    @Test public void secondChoiceWhileTheFirstOpensWins() throws Exception {
        Instrument.plugIn();
        page.call("usb");
        page.call("usb");
        List<android.app.Dialog> lists = ShadowDialog.getShownDialogs();
        // Оба выбора до того, как первое устройство открылось.
        shadowOf((AlertDialog) lists.get(0)).clickOnItem(0);
        shadowOf((AlertDialog) lists.get(1)).clickOnItem(0);
        assertEquals("window.pianoConnection(\"Пианино USB\")", page.await("window.pianoConnection("));
        // Runs any late work from the second choice before counting, so a second connection script
        // would be caught.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one named connection script means only one of the two choices produced a
        // connection.
        assertEquals(1, ScriptEngine.scripts.stream().filter(s -> s.startsWith("window.pianoConnection(\"П")).count());
    }

    @Test public void pullingOutOrDisconnectingEndsTheConnection() throws Exception {
        connectUsb();
        Instrument.pullOut();
        // Pulling the device out must tell the page it disconnected and then clear the connection
        // name with an empty string.
        assertEquals("window.pianoDisconnect()", page.await("window.pianoDisconnect()"));
        assertEquals("window.pianoConnection(\"\")", page.await("window.pianoConnection("));
        connectUsb();
        page.call("disconnect");
        assertEquals("window.pianoConnection(\"\")", page.await("window.pianoConnection("));
        // After disconnect, no port may remain in Instrument's list.
        assertEquals(0, Instrument.ports.size());
    }

    @Test public void bluetoothAsksScansAndConnects() throws Exception {
        page.call("bluetooth");
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        // Both Bluetooth permissions are expected in a single request.
        assertArrayEquals(new String[]{ Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT },
            asked.requestedPermissions);
        shadowOf(page.activity).grantPermissions(asked.requestedPermissions);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        Instrument.advertise();
        // The scan is expected to last 6 seconds: at 5,999 ms the search dialog is still the
        // latest one, and 1 ms later the device list replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_999));
        assertEquals("Поиск Bluetooth MIDI", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Instrument.BLE_NAME, list.getListView().getItemAtPosition(0));
        shadowOf(list).clickOnItem(0);
        assertEquals("window.pianoConnection(\"Пианино BLE\")", page.await("window.pianoConnection(\"П"));
    }

    /** usb, в списке выбрать подключённый USB-инструмент. */
    private void connectUsb() throws Exception {
        Instrument.plugIn();
        page.call("usb");
        // The latest dialog is the device list from usb, and item 0 is the instrument just plugged
        // in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("window.pianoConnection(\"Пианино USB\")", page.await("window.pianoConnection("));
    }
}
