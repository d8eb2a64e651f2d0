/*
 * Base class for Robolectric tests of the app. phone() clears static app state, fakes a phone with
 * Bluetooth LE and mounted storage, creates MultimeterService and registers its binder for
 * binding. Subclasses call launch to start the launcher activity. connectMeter, through findMeter,
 * advertises the meter, connects and offers its GATT service. frame builds measurement bytes and
 * send pushes them through the notify characteristic. reading skips Bluetooth by broadcasting the
 * service's data intent. close ends the activity after each test.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.sevices.DownloadService;
import cn.net.zalvotia.clamptable.utils.UpdateUtils;
import cn.net.zalvotia.clamptable.views.SplineChartView;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterService;
import cn.net.zalvotia.clamptablelibrary.utils.MultimeterConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the tests: a phone's state, the app started through its launcher intent,
 * the system's part for MultimeterService, and a meter (Robolectric's Bluetooth shadows) that
 * advertises, connects and sends frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    /**
     * Used both as the remote device's address and, in advert, as the six bytes after AC FF in the
     * manufacturer data.
     */
    protected static final String METER_ADDRESS = "A4:C1:38:0B:2F:11";
    /**
     * The 16-bit id FFB0 in the base UUID, the same service that advert(0xFFB0, ...) lists.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor, through which indications are
     * turned on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected Application app;
    protected BluetoothAdapter adapter;
    protected ActivityController<? extends Activity> controller;
    protected MainActivity main;
    protected MultimeterService service;
    protected BleProfileService.LocalBinder binder;
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic notify;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's static state lives as long as its process: each test starts a new one
        setStatic(UpdateUtils.class, "instance", null);
        setStatic(MultimeterConfig.class, "mByte", null);
        setStatic(DownloadService.class, "mHandler", null);
        SplineChartView.mInstance = null;
        setStatic(MainActivity.class, "mBackKeyPressedTimes", 0);
        // The manager singleton also keeps its started flag between tests, so it is cleared here
        // too.
        MultimeterManager.getMultimeterManager().setStarted(false);
        // BLE support is declared and the shadow adapter switched on before any activity is
        // launched.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The system's part: MultimeterService, bound by the app, started when the meter is found
        service = Robolectric.buildService(MultimeterService.class).create().get();
        // Bound once by hand. The cast requires the service's onBind to return a
        // BleProfileService.LocalBinder.
        binder = (BleProfileService.LocalBinder) service.onBind(null);
        // From now on, any bind to MultimeterService from the app receives this binder, which
        // links the activity to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultimeterService.class), binder);
    }

    @After
    public void close() {
        // controller stays null in tests that never launch.
        if (controller != null) {
            // Runs the activity through pause, stop and destroy so that its lifecycle ends within
            // the test.
            controller.pause().stop().destroy();
        }
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // Looks only at fields declared on cls itself. A static field takes null as its owner.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Starts the app as the launcher does, through the manifest's launcher intent */
    protected MainActivity launch() throws Exception {
        // Resolves the launcher activity from the manifest instead of naming a class. The cast to
        // MainActivity below throws if another activity is the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(cls, intent).setup();
        // Runs the work the lifecycle posted to the main looper.
        idle();
        return main = (MainActivity) controller.get();
    }

    protected static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the looper's clock forward by millis, running delayed tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for up to 10 s of real time */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is real time, and the looper's clock is never advanced here. Only tasks that
        // are already due run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test once 10 s pass with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping lets background threads progress before the main looper is drained again.
            Thread.sleep(20);
            idle();
        }
    }

    protected void waitForScan() throws Exception {
        // Ready once the app has registered exactly one LE scan callback.
        waitFor(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
    }

    /** An advert: flags, the 16-bit service list, and manufacturer data AC FF + address */
    protected static byte[] advert(int serviceUuid, String address) {
        // 31 bytes is the legacy advertising payload size. The bytes after the 17 that are used
        // stay 0, which ScanRecord reads as the end.
        byte[] record = new byte[31];
        // Three structures. Length 2, type 0x01, flags 0x06. Length 3, type 0x03, UUID low byte
        // first, so 0xFFB0 becomes B0 FF. Length 9, type 0xFF, then AC FF and the six address
        // bytes.
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) serviceUuid, (byte) (serviceUuid >> 8), 9, (byte) 0xFF,
                (byte) 0xAC, (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            // Each hex pair of the address fills one byte after the 11-byte head, e.g. A4 goes to
            // index 11.
            record[head.length + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return record;
    }

    /** The meter advertises; the app starts MultimeterService, which this host then runs */
    protected void findMeter() throws Exception {
        waitForScan();
        // The same address the advert carries, so the device and the manufacturer data agree.
        BluetoothDevice device = adapter.getRemoteDevice(METER_ADDRESS);
        // Delivers the advert, with RSSI -60, to the app's single scan callback.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, advert(0xFFB0, METER_ADDRESS));
        // Robolectric records startService calls without running them, so the recorded start and
        // its extras are handed to the service here.
        service.onStartCommand(started(MultimeterService.class), 0, 1);
        idle();
        // The GATT that the service opened on the device. Index 0 expects a single connect.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
    }

    /** The next start of cls with extras (binding records starts without them), or null */
    protected Intent started(Class<?> cls) {
        Intent intent;
        do {
            // Takes recorded starts in order, discarding those without extras or for other
            // classes. Returns null once the queue runs out.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (intent.getExtras() == null || !intent.getComponent().getClassName().equals(cls.getName())));
        return intent;
    }

    /** The meter accepts the connection, offers its service, and takes the indication */
    protected void connectMeter() throws Exception {
        findMeter();
        // Mirrors the meter: one primary service with an indicate characteristic carrying its CCC
        // descriptor, and a write-without-response characteristic.
        BluetoothGattService gattService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notify);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        shadowOf(gatt).addDiscoverableService(gattService);
        // Fires the connection state change on the GATT callback. The idle that follows runs what
        // the app posts in response.
        shadowOf(gatt).notifyConnection(METER_ADDRESS);
        idle();
    }

    /**
     * The 14 bytes that show reading (digits, '.' and 'L') with the given flags: byte i has high
     * digit i + 1 and lights the entries of seg(i + 1) as MultimeterConfig reads them.
     */
    protected static byte[] frame(String reading, String... flags) {
        // A copy, so that the added segment names leave the caller's flags untouched.
        List<String> lit = new ArrayList<>(Arrays.asList(flags));
        // Seven-segment patterns for the digits 0 to 9, as lists of segment numbers 1 to 7.
        String[] segments = {"123456", "23", "12457", "12347", "2367", "13467", "134567", "123", "1234567",
                "123467"};
        // Digit positions A to D from left to right. A '.' lights P plus the count of digits
        // placed so far, so "1.5" lights P1.
        String digits = "ABCD";
        int digit = 0;
        for (char c : reading.toCharArray()) {
            if (c == '.') {
                lit.add("P" + digit);
                continue;
            }
            // 'L' lights segments 4, 5 and 6. A character that is not a digit, '.' or 'L', or a
            // fifth digit, throws.
            String on = c == 'L' ? "456" : segments[c - '0'];
            for (char s : on.toCharArray()) {
                lit.add("" + digits.charAt(digit) + s);
            }
            digit++;
        }
        String[][] tables = {MultimeterConfig.seg1, MultimeterConfig.seg2, MultimeterConfig.seg3,
                MultimeterConfig.seg4, MultimeterConfig.seg5, MultimeterConfig.seg6, MultimeterConfig.seg7,
                MultimeterConfig.seg8, MultimeterConfig.seg9, MultimeterConfig.seg10, MultimeterConfig.seg11,
                MultimeterConfig.seg12, MultimeterConfig.seg13, MultimeterConfig.seg14};
        byte[] bytes = new byte[14];
        for (int i = 0; i < 14; i++) {
            int nibble = 0;
            for (int bit = 0; bit < 4; bit++) {
                // Table entry 0 maps to the nibble's high bit (8 >> 0). Empty table entries never
                // light.
                if (!tables[i][bit].isEmpty() && lit.contains(tables[i][bit])) {
                    nibble |= 8 >> bit;
                }
            }
            // The high nibble is the 1-based byte index. For example, byte 0 with bits 8 and 1 lit
            // becomes 0x19.
            bytes[i] = (byte) (((i + 1) << 4) | nibble);
        }
        return bytes;
    }

    /** The meter sends a frame as its two packets of 7 bytes */
    protected void send(byte[] frame) {
        // Sends bytes 0 to 6, then bytes 7 to 13, each as its own characteristic change.
        for (int from = 0; from < 14; from += 7) {
            notify.setValue(Arrays.copyOfRange(frame, from, from + 7));
            // Calls the app's GATT callback directly, on the test thread.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    /** A reading broadcast as MultimeterService does */
    protected void reading(String value, String... flags) {
        Intent intent = new Intent(MultimeterService.BROADCAST_DATAS);
        intent.putExtra(MultimeterService.EXTRA_DATA, value);
        intent.putStringArrayListExtra(MultimeterService.EXTRA_TYPE, new ArrayList<>(Arrays.asList(flags)));
        // Sent through the app, so registered receivers get it during the idle that follows.
        app.sendBroadcast(intent);
        idle();
    }

    protected static void tap(View view) {
        // Clicks without a touch, so a RippleView centres its ripple unless it was touched
        // earlier. The 500 ms idle covers its 200 ms animation and the listener call at the end.
        view.performClick();
        idleFor(500);
    }
}
