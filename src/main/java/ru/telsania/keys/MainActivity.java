/*
 * Hosts a local piano-practice page in a WebView and connects it to Android services: MIDI input
 * over USB or Bluetooth LE, the microphone, file open and save through system dialogs, daily
 * reminders, and a remote account with Pro content. The page calls the PianoAndroid object
 * (Controls). Controls posts UI work to the main thread and queues network work on one background
 * executor. Results go back to the page as window.piano* calls through send, which moves to the
 * main thread and drops scripts until the page has called ready(). Pending fields carry
 * permission, audio and save state across system dialogs.
 */
package ru.telsania.keys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * REQ_OPEN and REQ_SAVE are answered in onActivityResult; REQ_BLE, REQ_AUDIO and REQ_NOTIFY
     * are answered in onRequestPermissionsResult.
     */
    private static final int REQ_BLE = 1, REQ_AUDIO = 2, REQ_NOTIFY = 3, REQ_OPEN = 10, REQ_SAVE = 11;
    /** UUID сервиса Bluetooth LE MIDI. */
    private static final ParcelUuid BLE_MIDI = ParcelUuid.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700");

    /**
     * WebView calls, dialogs and MIDI port changes are all routed through this main-looper
     * handler, so those fields are only touched on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs login, register, refresh, logout, Pro loading and stats one at a
     * time, in the order they were submitted.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private WebView web;
    private MidiManager midi;
    private MidiDevice device;
    private MidiOutputPort port;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * Holds the page's microphone request while the runtime permission dialog is open; a later
     * request replaces it.
     */
    private PermissionRequest pendingAudio;
    /**
     * Becomes true only when the page calls Controls.ready. While it is false, send drops scripts
     * instead of queueing them, and reloadPage and onDestroy set it back to false.
     */
    private boolean ready;
    /**
     * These flags are volatile because the net executor writes them and the main and JavaScript
     * threads read them. offline means the last account refresh failed; proLoading blocks a second
     * Pro load; proLoaded means Pro scripts have been evaluated in the current page.
     */
    private volatile boolean offline, proLoading, proLoaded;
    /**
     * Each MIDI open attempt captures a new value, and every disconnect also increments it. For
     * example, choose device A (1), then B (2): A's late callback carries 1, which is not 2, so A
     * is closed instead of installed.
     */
    private int connectionRequest;
    private Account account;
    /**
     * At most one of these two fields is meaningful at a time: saveFile sets text, saveBinary sets
     * bytes. onActivityResult for REQ_SAVE reads them and clears both.
     */
    private String pendingSaveText;
    private byte[] pendingSaveBytes;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Тёмный фон окна и системных полос, системные полосы скрыты.
        getWindow().getDecorView().setBackgroundColor(Color.rgb(14, 16, 21));
        getWindow().setStatusBarColor(Color.rgb(14, 16, 21));
        getWindow().setNavigationBarColor(Color.rgb(14, 16, 21));
        // Clears the old-style UI visibility flags; the insets controller then hides the bars, and
        // a swipe shows them only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(0);
        if (getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            getWindow().getInsetsController().setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        midi = getSystemService(MidiManager.class);
        account = new Account(this);

        web = new WebView(this);
        // Фон WebView до первой отрисовки страницы — иначе между запуском и
        // загрузкой CSS мелькает белый экран.
        web.setBackgroundColor(Color.rgb(14, 16, 21));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page is loaded from app assets, so the WebView gets no general file or
        // content-provider access.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Lets page audio start without a prior tap on the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Экран не гаснет во время занятия.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web.setWebChromeClient(new WebChromeClient() {
            // Only errors and warnings reach logcat, tagged with the script line number. Returning
            // true marks the message as handled.
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                    || message.messageLevel() == ConsoleMessage.MessageLevel.WARNING)
                    Log.w("PianoJS", message.message() + " @" + message.lineNumber());
                return true;
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Decided on the main thread so that pendingAudio and the permission dialog are
                // only touched there.
                main.post(() -> {
                    boolean audio = false;
                    for (String resource : request.getResources())
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) audio = true;
                    // A request without audio capture, or one from any origin other than the local
                    // file: page, is denied. When granted, only audio capture is granted even if
                    // more was asked for.
                    if (!audio || !request.getOrigin().toString().startsWith("file:")) {
                        request.deny();
                    } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                    } else {
                        pendingAudio = request;
                        // The answer arrives in onRequestPermissionsResult with REQ_AUDIO, which
                        // grants or denies the stored pendingAudio.
                        requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_AUDIO);
                    }
                });
            }
        });
        // The page sees this object as window.PianoAndroid. Its @JavascriptInterface methods run
        // on a WebView background thread, which is why most of them post or queue their work.
        web.addJavascriptInterface(new Controls(), "PianoAndroid");
        web.setWebViewClient(new WebViewClient() {
            // Вся страница из локальных файлов; переходы по ссылкам не выполняются.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the WebView never leaves index.html;
                // site links go through openSite and an external browser instead.
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        // Device callbacks are delivered on the main handler; only removal of the connected device
        // is acted on.
        if (midi != null) midi.registerDeviceCallback(devices, main);
        Reminders.channel(this);
        Reminders.schedule(this);
        // On API 33 and later back goes through the dispatcher; older versions use onBackPressed.
        // Both paths end in goBack.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }

    @Override public void onBackPressed() { goBack(); }

    /** Back сначала обрабатывает страница; если она не обработала — приложение закрывается. */
    private void goBack() {
        // Before the page reports ready, window.pianoBack may not exist yet, so back simply closes
        // the app.
        if (!ready) { finish(); return; }
        // evaluateJavascript returns a JSON-encoded result, so a JavaScript true arrives as the
        // string "true". Any other result, including false, null or an error, closes the activity.
        web.evaluateJavascript("window.pianoBack()",
            value -> { if (!"true".equals(value)) finish(); });
    }

    // ── Аккаунт ───────────────────────────────────────────────────────────

    private void auth(NetCall call) {
        // Runs on the net executor. On success it clears offline, reports true and pushes the new
        // account state. Any exception is reported as false, with text chosen by errorText.
        try {
            call.run();
            offline = false;
            send("window.pianoAuthResult(true)");
            pushAccount();
        } catch (Exception e) {
            send("window.pianoAuthResult(false, " + JSONObject.quote(errorText(e)) + ")");
        }
    }

    /**
     * Server HttpError messages are shown as they are; unknown host, refused connection and
     * timeout become a connectivity hint; everything else gets a generic text.
     */
    private static String errorText(Exception e) {
        if (e instanceof Account.HttpError) return e.getMessage();
        if (e instanceof UnknownHostException || e instanceof ConnectException
            || e instanceof SocketTimeoutException)
            return "Нет связи с сервером. Проверьте интернет.";
        return "Не удалось выполнить запрос";
    }

    private void refreshAccount() {
        // A refresh that returns false and one that throws both set offline, and the state is
        // still pushed so the page can show offline mode.
        try { offline = !account.refresh(); } catch (Exception e) { offline = true; }
        pushAccount();
    }

    private void pushAccount() {
        // Pro-файлы уже подключены, а подписка больше не активна —
        // перезагружаем страницу, чтобы выгрузить их.
        if (proLoaded && !account.subActive()) { main.post(this::reloadPage); return; }
        send("window.pianoAccount(" + JSONObject.quote(account.state(offline)) + ")");
    }

    /**
     * Runs on the net executor. A second loadPro call made while the scripts are still being
     * evaluated returns here.
     */
    private void loadProFiles() {
        if (proLoading) return;
        proLoading = true;
        try {
            List<String> files = new ArrayList<>();
            // Every file is downloaded before any is evaluated, so a failure on one file stops the
            // whole set and nothing is injected.
            for (String name : account.bootFiles()) files.add(account.proFile(name));
            main.post(() -> evalChain(files, 0));
        } catch (Exception e) {
            proLoading = false;
            send("window.pianoProReady(false, " + JSONObject.quote(errorText(e)) + ")");
            pushAccount();
        }
    }

    /** Последовательно подключает payload-файлы, по одному на evaluateJavascript. */
    private void evalChain(List<String> files, int index) {
        // If the activity is destroyed partway through, the chain stops and proLoaded stays false.
        if (isDestroyed()) return;
        if (index >= files.size()) {
            proLoading = false;
            proLoaded = true;
            send("window.pianoProReady(true)");
            return;
        }
        web.evaluateJavascript(files.get(index), value -> evalChain(files, index + 1));
    }

    /** Перезагрузка главной страницы со сбросом состояния Pro. */
    private void reloadPage() {
        if (isDestroyed()) return;
        proLoaded = false;
        proLoading = false;
        ready = false;
        web.reload();
    }

    /** При возврате в приложение перепроверяем аккаунт. */
    @Override protected void onResume() {
        super.onResume();
        // The account is re-checked only once the page is ready and the user is logged in; the
        // network call runs on the executor.
        if (ready && account != null && account.loggedIn()) net.execute(this::refreshAccount);
    }

    /**
     * Safe to call from any thread: calls made off the main thread post themselves again. Scripts
     * sent before ready, or after destroy, are lost rather than queued.
     */
    private void send(String script) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> send(script));
            return;
        }
        if (!ready || isDestroyed()) return;
        web.evaluateJavascript(script, null);
    }

    private void report() {
        // An empty name tells the page that no instrument is connected.
        send("window.pianoConnection(" + JSONObject.quote(device == null ? "" : deviceName(device.getInfo())) + ")");
    }

    /**
     * Tries the device name, then the product name, then "MIDI <id>"; a name that is only
     * whitespace counts as missing.
     */
    private String deviceName(MidiDeviceInfo info) {
        Bundle properties = info.getProperties();
        String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);
        if (name == null || name.trim().isEmpty()) name = properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        return name == null || name.trim().isEmpty() ? "MIDI " + info.getId() : name;
    }

    private void chooseMidi() {
        if (midi == null) { message("Система не предоставляет MIDI"); return; }
        MidiDeviceInfo[] infos = midi.getDevices();
        List<MidiDeviceInfo> outputs = new ArrayList<>();
        // Only devices with an output port can send notes to the app.
        for (MidiDeviceInfo info : infos) if (info.getOutputPortCount() > 0) outputs.add(info);
        if (outputs.isEmpty()) {
            new AlertDialog.Builder(this)
                .setTitle("MIDI-устройство не найдено")
                .setMessage("Соедини USB TO HOST на инструменте с планшетом кабелем для передачи данных, затем снова нажми «USB-MIDI». Для круглых MIDI OUT нужен USB-MIDI адаптер.")
                .setPositiveButton("Понятно", null)
                .show();
            return;
        }
        String[] names = outputs.stream().map(this::deviceName).toArray(String[]::new);
        new AlertDialog.Builder(this)
            .setTitle("Выбери MIDI-устройство")
            .setItems(names, (dialog, which) -> {
                // The captured number ties the async open to this choice (see connectionRequest).
                int request = ++connectionRequest;
                // The open callback runs on the main handler; the device it receives may be null
                // if opening failed.
                midi.openDevice(outputs.get(which), opened -> receiveDevice(request, opened), main);
            })
            .setNegativeButton("Отмена", null)
            .show();
    }

    private void startBluetooth() {
        if (midi == null) { message("Система не предоставляет MIDI"); return; }
        // When both permissions are granted, the REQ_BLE result calls startBluetooth again.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, REQ_BLE);
            return;
        }
        BluetoothManager bluetooth = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bluetooth == null ? null : bluetooth.getAdapter();
        if (adapter == null || !adapter.isEnabled()) { message("Включи Bluetooth в настройках планшета"); return; }
        // Any earlier scan is stopped first, so only one scanCallback is ever active.
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { message("Bluetooth LE недоступен"); return; }
        // Keyed by address, so repeated advertisements from one device make a single entry;
        // insertion order sets the order of the list.
        LinkedHashMap<String, BluetoothDevice> found = new LinkedHashMap<>();
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Поиск Bluetooth MIDI")
            .setMessage("Включи режим Bluetooth MIDI на инструменте. Поиск займёт до 6 секунд.")
            .setNegativeButton("Отмена", null)
            .create();
        // Every way the dialog closes (cancel, timeout or scan failure) ends the scan here.
        dialog.setOnDismissListener(d -> stopScan());
        scanCallback = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice candidate = result.getDevice();
                // Scan results arrive off the main thread; found is changed only on main, and
                // results that arrive after the dialog closes are dropped.
                main.post(() -> {
                    if (dialog.isShowing()) found.put(candidate.getAddress(), candidate);
                });
            }

            @Override public void onScanFailed(int errorCode) {
                main.post(() -> {
                    if (dialog.isShowing()) { dialog.dismiss(); message("Не удалось запустить поиск Bluetooth MIDI"); }
                });
            }
        };
        dialog.show();
        try {
            // Only devices advertising the BLE MIDI service are matched. A RuntimeException from
            // startScan closes the dialog and ends the attempt.
            scanner.startScan(List.of(new ScanFilter.Builder().setServiceUuid(BLE_MIDI).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } catch (RuntimeException e) {
            dialog.dismiss();
            message("Поиск Bluetooth MIDI недоступен");
            return;
        }
        // After 6000 ms the scan window ends. dismiss() stops the scan through the dismiss
        // listener, and this block does nothing if the user already cancelled.
        main.postDelayed(() -> {
            if (!dialog.isShowing() || isDestroyed()) return;
            dialog.dismiss();
            if (found.isEmpty()) { message("Bluetooth MIDI не найден. Проверь режим MIDI на инструменте."); return; }
            List<BluetoothDevice> devices = new ArrayList<>(found.values());
            String[] names = devices.stream()
                .map(v -> v.getName() == null ? "Bluetooth MIDI" : v.getName())
                .toArray(String[]::new);
            new AlertDialog.Builder(this).setTitle("Выбери Bluetooth MIDI")
                .setItems(names, (d, which) -> {
                    int request = ++connectionRequest;
                    // openBluetoothDevice delivers its result to receiveDevice on the main
                    // handler, tagged with this request number.
                    midi.openBluetoothDevice(devices.get(which), opened -> receiveDevice(request, opened), main);
                })
                .setNegativeButton("Отмена", null).show();
        }, 6_000);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == REQ_AUDIO) {
            PermissionRequest pending = pendingAudio;
            pendingAudio = null;
            if (pending == null) return;
            // One permission was asked for, so exactly one granted result is required; empty
            // results from a cancelled dialog lead to deny.
            if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED)
                pending.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            else {
                pending.deny();
                message("Без доступа к микрофону приложение не услышит акустическое пианино");
            }
            return;
        }
        if (request == REQ_NOTIFY) {
            if (results.length != 1 || results[0] != PackageManager.PERMISSION_GRANTED)
                message("Без разрешения на уведомления напоминание не появится. Его можно включить в настройках Android.");
            // Странице сообщается, что состояние напоминания могло измениться.
            send("window.pianoReminderChanged && window.pianoReminderChanged()");
            return;
        }
        if (request != REQ_BLE) return;
        // Both BLE permissions must be granted; a success re-enters startBluetooth, which now
        // passes its permission check.
        if (results.length == 2 && results[0] == PackageManager.PERMISSION_GRANTED
            && results[1] == PackageManager.PERMISSION_GRANTED) startBluetooth();
        else message("Для поиска инструмента нужно разрешение «Устройства поблизости»");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // data is null when the picker is cancelled.
        Uri uri = data == null ? null : data.getData();
        if (request == REQ_OPEN) {
            if (result != RESULT_OK || uri == null) return;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] block = new byte[16 * 1024];
                int size = 0, count;
                // Reads until read returns -1 (or 0). The running size aborts past 8,000,000
                // bytes; for example, a 9 MB file throws at the block that crosses the limit, and
                // the catch shows a toast.
                while ((count = input.read(block)) > 0) {
                    size += count;
                    if (size > 8_000_000) throw new IOException("too big");
                    buffer.write(block, 0, count);
                }
                // The last URI path segment is used as the name; a URI without one gets "file".
                String name = uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
                // The whole file is held in memory, and the Base64 string passed to the page is
                // about a third larger.
                String data64 = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
                send("window.pianoFile && window.pianoFile(" + JSONObject.quote(name) + "," + JSONObject.quote(data64) + ")");
            } catch (IOException | RuntimeException e) {
                message("Не удалось прочитать файл");
            }
        } else if (request == REQ_SAVE) {
            // The pending content is taken and cleared before the result is checked, so a
            // cancelled dialog leaves nothing behind for the next save.
            String text = pendingSaveText;
            byte[] bytes = pendingSaveBytes;
            pendingSaveText = null;
            pendingSaveBytes = null;
            if (result == RESULT_OK && uri != null && (text != null || bytes != null)) {
                try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                    // Binary data takes priority; otherwise the text is written as UTF-8.
                    output.write(bytes == null ? text.getBytes(StandardCharsets.UTF_8) : bytes);
                    message("Сохранено");
                } catch (IOException | RuntimeException e) {
                    message("Не удалось сохранить файл");
                }
            }
        }
    }

    /**
     * Can be called any number of times; exceptions from stopScan are ignored, and both fields are
     * always cleared.
     */
    private void stopScan() {
        if (scanner != null && scanCallback != null) {
            try { scanner.stopScan(scanCallback); } catch (RuntimeException ignored) {}
        }
        scanner = null;
        scanCallback = null;
    }

    /**
     * Runs on the main handler. A stale request, or one that arrives after destroy, closes its
     * device, and close(null) does nothing.
     */
    private void receiveDevice(int request, MidiDevice candidate) {
        if (isDestroyed() || request != connectionRequest) {
            close(candidate);
            return;
        }
        if (candidate == null) { message("Не удалось подключиться к MIDI"); return; }
        // Only the device's first output port (index 0) is used.
        MidiOutputPort candidatePort = candidate.openOutputPort(0);
        if (candidatePort == null) {
            close(candidate);
            message("Не удалось открыть MIDI-выход инструмента");
            return;
        }
        // The old connection is closed only after the new port has opened, so a failed attempt
        // leaves the current instrument connected.
        close(port);
        close(device);
        send("window.pianoDisconnect()");
        device = candidate;
        port = candidatePort;
        // MIDI bytes arrive on a MIDI thread and are decoded by MidiNotes; each note or controller
        // event is posted to main.
        candidatePort.connect(new MidiReceiver() {
            private final MidiNotes notes = new MidiNotes(new MidiNotes.Listener() {
                @Override public void onNote(int note, boolean on, int velocity) {
                    // Events that were queued before this port was replaced are dropped, because
                    // port no longer equals candidatePort.
                    main.post(() -> { if (port == candidatePort) MainActivity.this.send("window.pianoMidi(" + note + "," + on + "," + velocity + ")"); });
                }
                // Контроллеры (CC) передаются странице.
                @Override public void onControl(int controller, int value) {
                    main.post(() -> { if (port == candidatePort) MainActivity.this.send("window.pianoControl && window.pianoControl(" + controller + "," + value + ")"); });
                }
            });

            @Override public void onSend(byte[] data, int offset, int count, long timestamp) {
                notes.accept(data, offset, count);
            }
        });
        report();
    }

    /**
     * The increment invalidates any open still in flight. report then sends an empty name.
     */
    private void disconnectMidi() {
        connectionRequest++;
        close(port);
        close(device);
        port = null;
        device = null;
        send("window.pianoDisconnect()");
        report();
    }

    private static void close(Closeable closeable) {
        if (closeable == null) return;
        // IOException from close is ignored, so cleanup always continues.
        try { closeable.close(); } catch (IOException ignored) {}
    }

    private void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    /**
     * ready is cleared before disconnectMidi, so its page calls are dropped. shutdownNow
     * interrupts any account work still queued.
     */
    @Override protected void onDestroy() {
        net.shutdownNow();
        stopScan();
        if (midi != null) midi.unregisterDeviceCallback(devices);
        ready = false;
        disconnectMidi();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    private final MidiManager.DeviceCallback devices = new MidiManager.DeviceCallback() {
        @Override public void onDeviceRemoved(MidiDeviceInfo info) {
            // Devices are compared by id; removing some other device is ignored.
            if (device != null && device.getInfo().getId() == info.getId()) disconnectMidi();
        }
    };

    /** Сетевые вызовы аккаунта — общий путь для login/register. */
    private interface NetCall { void run() throws Exception; }

    /**
     * Runs on a WebView thread. UI and activity work is posted to main, network work goes to net,
     * and reminder, notePractice and account run directly.
     */
    private final class Controls {
        @JavascriptInterface public void ready() {
            // Sending the connection state on ready means a freshly loaded page learns about an
            // instrument that is already connected.
            main.post(() -> { ready = true; report(); });
        }
        @JavascriptInterface public void usb() { main.post(MainActivity.this::chooseMidi); }
        @JavascriptInterface public void bluetooth() { main.post(MainActivity.this::startBluetooth); }
        @JavascriptInterface public void disconnect() { main.post(MainActivity.this::disconnectMidi); }

        // Файлы читаются и сохраняются через системный диалог (Storage Access Framework).
        @JavascriptInterface public void openFile() {
            main.post(() -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
                try { startActivityForResult(intent, REQ_OPEN); }
                catch (RuntimeException e) { message("Нет приложения для выбора файлов"); }
            });
        }

        /**
         * The text is stored before the dialog opens and written once a location is chosen; the
         * MIME type is always JSON.
         */
        @JavascriptInterface public void saveFile(String name, String text) {
            main.post(() -> {
                pendingSaveText = text;
                pendingSaveBytes = null;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, name);
                try { startActivityForResult(intent, REQ_SAVE); }
                catch (RuntimeException e) { message("Нет приложения для сохранения файлов"); }
            });
        }

        /** Двоичные данные приходят со страницы в Base64. */
        @JavascriptInterface public void saveBinary(String name, String mime, String base64) {
            main.post(() -> {
                try {
                    // Invalid Base64 stops the save before any dialog is shown.
                    pendingSaveBytes = Base64.decode(base64, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    message("Не удалось подготовить файл");
                    return;
                }
                pendingSaveText = null;
                String type = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(type)
                    .putExtra(Intent.EXTRA_TITLE, name);
                try { startActivityForResult(intent, REQ_SAVE); }
                catch (RuntimeException e) { message("Нет приложения для сохранения файлов"); }
            });
        }

        // Напоминание о ежедневной практике.
        @JavascriptInterface public String reminder() {
            SharedPreferences p = Reminders.prefs(MainActivity.this);
            boolean allowed = checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            // The JSON is assembled by hand, which works because every value is a boolean or an
            // int. When nothing is stored, the defaults are off at 18:00.
            return "{\"on\":" + p.getBoolean("on", false)
                + ",\"hour\":" + p.getInt("hour", 18)
                + ",\"minute\":" + p.getInt("minute", 0)
                + ",\"allowed\":" + allowed + "}";
        }

        @JavascriptInterface public void setReminder(boolean on, int hour, int minute) {
            main.post(() -> {
                // Hour and minute are clamped, so 25 becomes 23 and -5 becomes 0; the reminder is
                // rescheduled after saving.
                Reminders.prefs(MainActivity.this).edit()
                    .putBoolean("on", on)
                    .putInt("hour", Math.max(0, Math.min(23, hour)))
                    .putInt("minute", Math.max(0, Math.min(59, minute)))
                    .apply();
                Reminders.schedule(MainActivity.this);
                // The notification permission is asked for only when the reminder is turned on;
                // its result reaches the page through REQ_NOTIFY.
                if (on && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFY);
                }
            });
        }

        /** Запоминает дату последнего занятия и длину серии. */
        @JavascriptInterface public void notePractice(String date, int streak) {
            // Only the shape of four, two and two digits is checked, not whether it is a real
            // calendar date; a negative streak is stored as 0.
            if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return;
            Reminders.prefs(MainActivity.this).edit()
                .putString("last", date)
                .putInt("streak", Math.max(0, streak))
                .apply();
        }

        // Аккаунт, подписка, Pro-уроки. Каждый сетевой вызов уезжает в фоновый
        // поток, ответ приходит обратно через window.piano*.
        @JavascriptInterface public String account() { return account.state(offline); }

        @JavascriptInterface public void reload() { main.post(MainActivity.this::reloadPage); }

        @JavascriptInterface public void login(String email, String password) {
            // Null or oversized input is ignored silently, and the page gets no pianoAuthResult.
            // The email is trimmed; the password is not.
            if (email == null || password == null || email.length() > 254 || password.length() > 128) return;
            net.execute(() -> auth(() -> account.login(email.trim(), password)));
        }

        @JavascriptInterface public void register(String name, String email, String password) {
            if (name == null || email == null || password == null || name.length() > 60
                || email.length() > 254 || password.length() > 128) return;
            net.execute(() -> auth(() -> account.register(name.trim(), email.trim(), password)));
        }

        @JavascriptInterface public void logout() {
            // Logging out clears offline and pushes the logged-out state on the same worker
            // thread.
            net.execute(() -> { account.logout(); offline = false; pushAccount(); });
        }

        @JavascriptInterface public void refresh() { net.execute(MainActivity.this::refreshAccount); }

        @JavascriptInterface public void loadPro() { net.execute(MainActivity.this::loadProFiles); }

        @JavascriptInterface public void proFile(String token, String id) {
            // id is placed directly inside a quoted script string, so it is limited to 1–12
            // lowercase letters and digits.
            if (id == null || !id.matches("[a-z0-9]{1,12}")) return;
            net.execute(() -> {
                try {
                    String script = account.proFile(token);
                    main.post(() -> {
                        if (isDestroyed()) return;
                        // Success is reported only after the fetched script has finished
                        // evaluating.
                        web.evaluateJavascript(script, value -> send("window.pianoProFile(\"" + id + "\", true)"));
                    });
                } catch (Exception e) {
                    send("window.pianoProFile(\"" + id + "\", false, " + JSONObject.quote(errorText(e)) + ")");
                }
            });
        }

        // Статистика занятий отправляется на сервер; ошибки отправки игнорируются.
        @JavascriptInterface public void sendStats(String payload) {
            // Payloads over 20,000 characters are dropped before any network work is queued.
            if (payload == null || payload.length() > 20_000) return;
            net.execute(() -> {
                try { account.sendStats(payload); } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void openSite(String path) {
            // path must start with "/" and may add up to 80 characters from a limited set; it is
            // appended to account.base() and opened in an external app.
            if (path == null || !path.matches("/[A-Za-z0-9/_#?=.-]{0,80}")) return;
            main.post(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(account.base() + path))); }
                catch (RuntimeException e) { message("Нет браузера, чтобы открыть сайт"); }
            });
        }
    }
}
