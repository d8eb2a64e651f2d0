/*
 * Opens each settings row from the main screen and checks that the screen it starts carries the
 * matching title from the Settings_Arr array. Then it checks the sampling rate and about screens.
 * The sampling rate is stored with SPUtils under SAMPLING_RATE with a default of 60. It sets how
 * often readings reach the home display.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.act.AboutUsActivity;
import cn.net.zalvotia.clamptable.act.DataSamplingActivity;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {

    /** Taps a row of the settings page and starts the screen it asks for */
    private ActivityController<? extends Activity> open(int row, Class<? extends Activity> expected) throws Exception {
        ((RadioButton) main.findViewById(R.id.rb_setting)).setChecked(true);
        idle();
        // Robolectric records the started activity rather than running it, so the screen is built
        // from the recorded intent. Its title must match the array entry for the same row.
        tap(((ListView) main.findViewById(R.id.lv_settings)).getChildAt(row).findViewById(R.id.rv_setting_item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(expected, intent).setup();
        idle();
        assertEquals(app.getResources().getStringArray(R.array.Settings_Arr)[row],
                ((TextView) screen.get().findViewById(R.id.tv_title_middle)).getText().toString());
        return screen;
    }

    @Test
    public void samplingRateIsShownStoredAndUsed() throws Exception {
        launch();
        ActivityController<? extends Activity> screen = open(0, DataSamplingActivity.class);
        SeekBar bar = screen.get().findViewById(R.id.sb_sampling_rate);
        TextView rate = screen.get().findViewById(R.id.tv_show_rate);
        // The bar's progress is the rate minus one: 59 shows 60 and 119 shows 120.
        assertEquals(59, bar.getProgress());
        assertEquals("60 times per minute", rate.getText().toString());
        bar.setProgress(119);
        assertEquals("120 times per minute", rate.getText().toString());
        screen.get().findViewById(R.id.ib_title_left).performClick();
        assertTrue(screen.get().isFinishing());
        // The stored rate is read only after the screen is destroyed.
        screen.pause().stop().destroy();
        assertEquals(120, SPUtils.get(app, "SAMPLING_RATE", 60));

        connectMeter();
        tap(main.findViewById(R.id.rv_start));
        // The first frame is shown at once, and the second must wait for the next sampling tick.
        send(frame("1.000", "V"));
        idle();
        send(frame("2.000", "V"));
        // one reading each 500 ms at 120 a minute
        idleFor(400);
        // At 400 ms the second frame is still held back, and by 600 ms it is shown.
        assertEquals("1.000", ((TextView) main.findViewById(R.id.tv_show_data)).getText().toString());
        idleFor(200);
        assertEquals("2.000", ((TextView) main.findViewById(R.id.tv_show_data)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        launch();
        ActivityController<? extends Activity> screen = open(1, AboutUsActivity.class);
        // The version text comes from the installed package's versionName.
        assertEquals("Version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) screen.get().findViewById(R.id.tv_show_version)).getText().toString());
        screen.get().findViewById(R.id.ib_title_left).performClick();
        assertTrue(screen.get().isFinishing());
    }
}
