/*
 * Stand-in MIDI instruments, as Robolectric shadows: Robolectric has no MIDI service, so install()
 * publishes one and MidiManager is shadowed here. A USB instrument with one output port can be
 * plugged in and pulled out (device callbacks get onDeviceAdded and onDeviceRemoved); a Bluetooth
 * LE instrument advertises the BLE MIDI service to the adapter's LE scanner. openDevice and
 * openBluetoothDevice answer on the given handler; the opened device gives output port 0, and
 * play() passes raw MIDI bytes to the receivers connected to the open ports.
 */
package ru.telsania.keys;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MidiManager.class)
public class Instrument {

    public static final String USB_NAME = "Пианино USB", BLE_NAME = "Пианино BLE";
    /** BLE MIDI service UUID, as the instrument advertises it. */
    private static final String BLE_MIDI = "03b80e5a-ede8-4b33-a751-6ce34ec4c700";

    private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new ConcurrentHashMap<>();
    /** Output ports that the app has open. */
    static final List<Port> ports = new CopyOnWriteArrayList<>();
    private static MidiDeviceInfo usb;
    private static int ids;

    /** Publishes the MIDI service, turns Bluetooth on; no instrument is plugged in yet. */
    public static void install() {
        ShadowServiceManager.addBinderService("midi", IMidiManager.class,
            ReflectionHelpers.createNullProxy(IMidiManager.class));
        adapter().enable();
        callbacks.clear();
        ports.clear();
        usb = null;
    }

    public static void plugIn() {
        usb = info(MidiDeviceInfo.TYPE_USB, USB_NAME, new Bundle());
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceAdded(usb)));
    }

    public static void pullOut() {
        MidiDeviceInfo gone = usb;
        usb = null;
        if (gone != null)
            callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceRemoved(gone)));
    }

    /** The Bluetooth instrument advertises: the running scans and the next ones find it. */
    public static void advertise() {
        BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(BLE_NAME);
        // Flags, then the complete list of 128-bit service UUIDs, least significant byte first.
        byte[] record = new byte[21];
        record[0] = 2; record[1] = 1; record[2] = 6; record[3] = 17; record[4] = 7;
        java.util.UUID uuid = java.util.UUID.fromString(BLE_MIDI);
        for (int i = 0; i < 8; i++) {
            record[5 + i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            record[13 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans())
            if (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))
                scan.scanCallback().onScanResult(1, result);
    }

    /** The instrument plays: raw MIDI bytes to every open port's receivers. */
    public static void play(byte... bytes) throws IOException {
        for (Port port : ports)
            for (MidiReceiver receiver : port.receivers) receiver.send(bytes, 0, bytes.length);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static MidiDeviceInfo info(int type, String name, Bundle properties) {
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        return new MidiDeviceInfo(type, ++ids, 0, 1, new String[0], new String[]{ "MIDI Out" },
            properties, false, -1);
    }

    private static void open(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        MidiDevice device = ReflectionHelpers.callConstructor(MidiDevice.class,
            ClassParameter.from(MidiDeviceInfo.class, info),
            ClassParameter.from(IMidiDeviceServer.class, ReflectionHelpers.createNullProxy(IMidiDeviceServer.class)),
            ClassParameter.from(IMidiManager.class, null),
            ClassParameter.from(IBinder.class, null), ClassParameter.from(IBinder.class, null));
        handler.post(() -> listener.onDeviceOpened(device));
    }

    @Implementation protected MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo plugged = usb;
        return plugged == null ? new MidiDeviceInfo[0] : new MidiDeviceInfo[]{ plugged };
    }

    @Implementation protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    @Implementation protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        callbacks.remove(callback);
    }

    @Implementation protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        // A device pulled out before it opens fails to open.
        if (usb == null || usb.getId() != info.getId()) handler.post(() -> listener.onDeviceOpened(null));
        else open(info, listener, handler);
    }

    @Implementation protected void openBluetoothDevice(BluetoothDevice bluetooth, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        Bundle properties = new Bundle();
        properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bluetooth);
        open(info(MidiDeviceInfo.TYPE_BLUETOOTH, bluetooth.getName(), properties), listener, handler);
    }

    /** An opened instrument: its output ports. */
    @Implements(MidiDevice.class)
    public static class Device {
        @RealObject private MidiDevice real;

        @Implementation protected MidiOutputPort openOutputPort(int number) {
            if (number < 0 || number >= real.getInfo().getOutputPortCount()) return null;
            MidiOutputPort port = Shadow.newInstanceOf(MidiOutputPort.class);
            ports.add(Shadow.extract(port));
            return port;
        }

        @Implementation protected void close() {}
    }

    /** An open output port: the receivers connected to it get what the instrument plays. */
    @Implements(MidiOutputPort.class)
    public static class Port {
        final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();

        @Implementation protected void onConnect(MidiReceiver receiver) { receivers.add(receiver); }

        @Implementation protected void onDisconnect(MidiReceiver receiver) { receivers.remove(receiver); }

        @Implementation protected void close() {
            receivers.clear();
            ports.remove(this);
        }
    }
}
