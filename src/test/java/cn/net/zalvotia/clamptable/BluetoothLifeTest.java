/*
 * Checks how the main screen reacts to the Bluetooth adapter turning off and on, to the meter's
 * GATT link dropping, and to the Back key. The helpers below broadcast adapter state changes the
 * way the system does, and they judge scanning only by whether an LE scan callback is registered
 * on the shadow adapter. Timing is stepped with idleFor on the main looper, so the delays asserted
 * here fix the app's rescan delay and its exit window.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;

import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BluetoothLifeTest extends AppTest {

    /**
     * Idling after the broadcast lets the app's receiver run before the caller asserts anything.
     */
    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    /**
     * Scanning counts as running while at least one LE scan callback is registered.
     */
    private boolean scanning() {
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void bluetoothOffAndOnAndDisconnects() throws Exception {
        launch();
        waitForScan();
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(scanning());
        bluetooth(BluetoothAdapter.STATE_ON);
        // The rescan after STATE_ON is delayed: it has not started at 900 ms and has started by
        // 1000 ms, so the delay falls between the two.
        idleFor(900);
        assertFalse(scanning());
        idleFor(100);
        assertTrue(scanning());

        connectMeter();
        assertTrue(main.findViewById(R.id.rv_start).isEnabled());
        // Turning off while connected must drop the link and disable both start and stop, and a
        // rescan follows one second later.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(binder.isConnected());
        assertFalse(main.findViewById(R.id.rv_start).isEnabled());
        assertFalse(main.findViewById(R.id.rv_stop).isEnabled());
        idleFor(1000);
        assertTrue(scanning());
    }

    @Test
    public void meterDisconnectRescansAndFindsItAgain() throws Exception {
        launch();
        connectMeter();
        tap(main.findViewById(R.id.rv_start));
        // Simulates the meter dropping its link while a measurement is running.
        shadowOf(gatt).notifyDisconnection(METER_ADDRESS);
        idle();
        assertFalse(binder.isConnected());
        assertFalse(main.findViewById(R.id.rv_start).isEnabled());
        assertFalse(main.findViewById(R.id.rv_stop).isEnabled());
        assertFalse(scanning());
        idleFor(1000);
        assertTrue(scanning());
        // Feeding the meter's advert to the single scan callback again starts MultimeterService
        // and ends the scan.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(METER_ADDRESS), -60,
                advert(0xFFB0, METER_ADDRESS));
        assertNotNull(started(MultimeterService.class));
        assertFalse(scanning());
    }

    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        launch();
        back();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        idleFor(2000);
        ShadowToast.reset();
        // This second press comes 2000 ms after the first, so it no longer counts as a repeat and
        // only shows the toast again.
        back();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        idleFor(1900);
        // This press comes 1900 ms after the previous one, inside the window, so the screen
        // finishes.
        back();
        assertTrue(main.isFinishing());
    }
}
