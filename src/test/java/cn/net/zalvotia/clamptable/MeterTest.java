/*
 * Covers finding and connecting the meter, decoding its frames into digits and flags, mapping
 * flags to unit types, and how the home screen shows readings. A frame is 14 bytes sent as two
 * 7-byte halves. MultimeterConfig.getData keeps state between calls and returns null until a whole
 * frame has been joined in order. text and checked read a TextView's text or a CheckBox's state by
 * id. The last test parses raw advertising records with ScanRecord.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.ParcelUuid;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.views.SplineChartView;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterService;
import cn.net.zalvotia.clamptablelibrary.scandecoder.ScanRecord;
import cn.net.zalvotia.clamptablelibrary.utils.MultimeterConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MeterTest extends AppTest {

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) main.findViewById(id)).isChecked();
    }

    @Test
    public void findsAndConnectsTheMeter() throws Exception {
        launch();
        connectMeter();
        assertEquals(METER_ADDRESS, binder.getDeviceAddress());
        assertTrue(binder.isConnected());
        // Once connected, no scan callback is left, so scanning has stopped.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(main.findViewById(R.id.rv_start).isEnabled());
        // Before measuring starts, start is enabled and stop is not.
        assertFalse(main.findViewById(R.id.rv_stop).isEnabled());
    }

    @Test
    public void passesOverOtherAdverts() throws Exception {
        launch();
        waitForScan();
        // The records that must all be passed over are one with 0xFFB1 in place of 0xFFB0, a copy
        // altered at one byte, one naming a different address, and a three-byte record.
        byte[] otherHead = advert(0xFFB0, METER_ADDRESS);
        otherHead[9] = (byte) 0xAB;
        for (byte[] record : new byte[][]{advert(0xFFB1, METER_ADDRESS), otherHead,
                advert(0xFFB0, "A4:C1:38:0B:2F:12"), {3, 0x03, (byte) 0xB0}}) {
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(METER_ADDRESS), -60, record);
        }
        assertNull(started(MultimeterService.class));
        // The scan keeps running with exactly one callback.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void measuresWhileStartedAndResets() throws Exception {
        launch();
        connectMeter();
        tap(main.findViewById(R.id.rv_start));
        assertFalse(main.findViewById(R.id.rv_start).isEnabled());
        assertTrue(main.findViewById(R.id.rv_stop).isEnabled());
        send(frame("1.234", "DC", "AUTO", "V"));
        // At the default of 60 readings a minute, one second is enough for a sample to reach the
        // display.
        idleFor(1000);
        assertEquals("1.234", text(R.id.tv_show_data));
        assertTrue(checked(R.id.cb_voltage) && checked(R.id.cb_auto));
        assertFalse(checked(R.id.cb_ac) || checked(R.id.cb_m_lowercase));
        assertEquals("1.234", text(R.id.tv_max));
        assertEquals(1, ((ListView) main.findViewById(R.id.lv_show_data)).getAdapter().getCount());
        assertEquals(1, SplineChartView.mInstance.getmSeries().getItemCount());

        tap(main.findViewById(R.id.rv_stop));
        // After stop, a new frame is not shown, even after three seconds.
        send(frame("2.000", "DC", "V"));
        idleFor(3000);
        assertEquals("1.234", text(R.id.tv_show_data));

        // Reset zeroes the display and max, clears the unit boxes and empties the list, but the
        // graph keeps its point.
        tap(main.findViewById(R.id.rv_reset));
        assertEquals("0", text(R.id.tv_show_data));
        assertEquals("0", text(R.id.tv_max));
        assertFalse(checked(R.id.cb_voltage));
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_show_data)).getAdapter().getCount());
        assertEquals(1, SplineChartView.mInstance.getmSeries().getItemCount());
    }

    @Test
    public void homeKeepsMaxAndMinPerUnit() throws Exception {
        launch();
        reading("3.0", "V");
        reading("1.5", "MINUS", "V");
        reading("2.0", "V");
        assertEquals("3.0", text(R.id.tv_max));
        assertEquals("-1.5", text(R.id.tv_min));
        // 0.75 is the midpoint of max 3.0 and min -1.5, not the mean of the three readings, 3.5 /
        // 3.
        assertEquals("0.75", text(R.id.tv_average));
        // The minus box follows only the latest reading, which is positive.
        assertFalse(checked(R.id.cb_minus));
        assertTrue(checked(R.id.cb_voltage));
        // Switching the unit to mA restarts max and min from this reading.
        reading("0.5", "m", "A");
        assertEquals("0.5", text(R.id.tv_max));
        assertEquals("0.5", text(R.id.tv_min));
        // The overload shows as text but leaves max untouched.
        reading("0.L", "m", "A");
        assertEquals("0.L", text(R.id.tv_show_data));
        assertEquals("0.5", text(R.id.tv_max));
    }

    @Test
    public void keepsMeasuringWhenTheScreenIsRecreated() throws Exception {
        launch();
        // The recreated activity is a new object, so main must be read again; readings and reset
        // must still reach it.
        controller.recreate();
        main = (MainActivity) controller.get();
        reading("1.5", "V");
        assertEquals("1.5", text(R.id.tv_show_data));
        assertEquals(1, ((ListView) main.findViewById(R.id.lv_show_data)).getAdapter().getCount());
        tap(main.findViewById(R.id.rv_reset));
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_show_data)).getAdapter().getCount());
    }

    @Test
    public void gaugeLabelsSitWhereThePointerPoints() throws Exception {
        launch();
        reading("800", "C");
        Object gauge = main.findViewById(R.id.gauge_chart_view);
        List<?> labels = (List<?>) field(gauge, "mLabels");
        float angle = (float) field(gauge, "mAngle");
        // The pointer sweeps 180 degrees across the labels, so for "800" the angle is 180 times
        // its last index over the last label index.
        assertEquals(180f * labels.lastIndexOf("800") / (labels.size() - 1), angle, 0.01);
    }

    /**
     * The first half alone must give null and the second half completes the frame. Sorting the
     * flags makes the comparison independent of their order. The result is the digit string and
     * the comma-joined flags.
     */
    private static String[] decode(byte[] frame) {
        assertNull(MultimeterConfig.getData(Arrays.copyOfRange(frame, 0, 7)));
        Map<String, List<String>> map = MultimeterConfig.getData(Arrays.copyOfRange(frame, 7, 14));
        String key = map.keySet().iterator().next();
        List<String> flags = new ArrayList<>(map.get(key));
        Collections.sort(flags);
        return new String[]{key, String.join(",", flags)};
    }

    @Test
    public void framesDecodeToDigitsPointAndFlags() {
        // The decimal point moves between positions, and a leading zero is kept.
        assertEquals("0123", decode(frame("0123"))[0]);
        assertEquals("4.567", decode(frame("4.567"))[0]);
        assertEquals("89.01", decode(frame("89.01"))[0]);
        assertEquals("234.5", decode(frame("234.5"))[0]);
        assertEquals("0.L", decode(frame("0.L"))[0]);
        String[] all = decode(frame("1.000", "AC", "AUTO", "MINUS", "m", "V", "HOLD", "BATTERY", "C", "%"));
        assertEquals("%,AC,AUTO,BATTERY,C,HOLD,MINUS,V,m", all[1]);
        // "8888" with no flags decodes to an empty flag list.
        assertEquals("", decode(frame("8888"))[1]);
    }

    @Test
    public void framesJoinOnlyInOrder() {
        byte[] frame = frame("1.234", "DC", "V");
        byte[] first = Arrays.copyOfRange(frame, 0, 7);
        byte[] second = Arrays.copyOfRange(frame, 7, 14);
        // A second half with no first half before it is dropped.
        assertNull(MultimeterConfig.getData(second));
        byte[] broken = first.clone();
        // A first half altered at one byte is refused, and the next second half does not pair with
        // it.
        broken[3] = 0x05;
        assertNull(MultimeterConfig.getData(broken));
        assertNull(MultimeterConfig.getData(second));
        // a first half followed by another first half drops both
        assertNull(MultimeterConfig.getData(first));
        assertNull(MultimeterConfig.getData(first));
        assertNull(MultimeterConfig.getData(second));
        assertNull(MultimeterConfig.getData(first));
        // Only first then second, back to back, yields a reading.
        assertEquals("1.234", MultimeterConfig.getData(second).keySet().iterator().next());
        // a meter may send the whole frame in one packet
        assertEquals("1.234", MultimeterConfig.getData(frame).keySet().iterator().next());
    }

    @Test
    public void unitTypeFollowsFlags() {
        Object[][] cases = {
                {"AC,m,V", Config.UnitType.ACV_MV}, {"DIODE,V", Config.UnitType.DIODE_V},
                {"AC,V", Config.UnitType.ACV_V}, {"m,V", Config.UnitType.DCV_MV}, {"V", Config.UnitType.DCV_V},
                {"K,Hz", Config.UnitType.FRE_kHz}, {"M,Hz", Config.UnitType.FRE_MHz}, {"%", Config.UnitType.DUTY},
                {"M,OHM", Config.UnitType.MOHM}, {"OHM", Config.UnitType.OHM}, {"n,F", Config.UnitType.CAP_nF},
                {"C", Config.UnitType.TMP_C}, {"AC,u,A", Config.UnitType.ACA_uA}, {"m,A", Config.UnitType.DCA_mA},
                {"AC,A", Config.UnitType.ACA_A}, {"A", Config.UnitType.DCA_A}};
        for (Object[] c : cases) {
            // Flags alone decide the type here; the value "1" plays no part.
            assertEquals(c[1], Config.getUnitType(Arrays.asList(((String) c[0]).split(",")), "1"));
        }
        // With no flags the value decides: 1.5 gives UNKNOWN_400 and 15 gives UNKNOWN_1000.
        assertEquals(Config.UnitType.UNKNOWN_400, Config.getUnitType(Collections.emptyList(), "1.5"));
        assertEquals(Config.UnitType.UNKNOWN_1000, Config.getUnitType(Collections.emptyList(), "15"));
    }

    @Test
    public void scanRecordReadsUuidsAndManufacturerData() {
        byte[] record = {3, 0x02, (byte) 0xB0, (byte) 0xFF, 5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, 0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A, 0x09, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01,
                0x00, 4, (byte) 0xFF, (byte) 0xAC, (byte) 0xFF, 0x01, 0, 0};
        ScanRecord scan = ScanRecord.parseFromBytes(record);
        // The UUIDs are expected in the order their entries appear in the record.
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")), scan.getServiceUuids());
        assertTrue(Arrays.equals(new byte[]{(byte) 0xAC, (byte) 0xFF, 0x01}, scan.getManufacturerSpecificData()));
        ScanRecord empty = ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 0});
        // A record with no UUID or manufacturer entries gives null, not empty results.
        assertNull(empty.getServiceUuids());
        assertNull(empty.getManufacturerSpecificData());
        // A length running past the end of the array makes parsing return null.
        assertNull(ScanRecord.parseFromBytes(new byte[]{9, (byte) 0xFF, (byte) 0xAC}));
    }
}
