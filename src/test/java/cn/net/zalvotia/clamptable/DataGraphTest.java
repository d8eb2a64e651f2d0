/*
 * Drives the data and graph pages of the main screen. Readings are listed, saved as Excel and text
 * files under iPincers on external storage, and plotted as a series whose axis range and saved
 * picture are checked. save taps the title bar button and, when asked, one choice in its popup.
 * saved waits for the "Saved: " toast and turns its text into a File. NATIVE graphics mode makes
 * drawing produce real pixels, which the picture test measures.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.Config.UnitType;
import cn.net.zalvotia.clamptable.views.SplineChartView;
import cn.net.zalvotia.clamptablelibrary.entity.BleData;

import com.ab.view.chart.TimeSeries;
import com.ab.view.chart.XYMultipleSeriesRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataGraphTest extends AppTest {

    /**
     * Each page is chosen by checking its bottom radio button, and idling lets the listener move
     * the pager.
     */
    private void page(int button) {
        ((RadioButton) main.findViewById(button)).setChecked(true);
        idle();
    }

    /** Taps the title bar's save button, and in the popup the given choice */
    private void save(int choice) {
        tap(main.findViewById(R.id.rv_title_right));
        // A choice of 0 means no popup is expected, as on the graph page, where the button saves
        // at once.
        if (choice != 0) {
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            tap(popup.getContentView().findViewById(choice));
            assertFalse(popup.isShowing());
        }
    }

    /** The file named in the save toast */
    private File saved() throws Exception {
        // Saving reports through a toast that can arrive after this call returns, so this polls
        // for it; the text after the prefix is the file path.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Saved: "));
        File file = new File(ShadowToast.getTextOfLatestToast().substring("Saved: ".length()));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "iPincers"), file.getParentFile());
        return file;
    }

    @Test
    public void dataPageListsAndSavesReadings() throws Exception {
        launch();
        page(R.id.rb_data);
        save(R.id.rv_save_excel);
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
        reading("1.5", "MINUS", "V");
        reading("012.30", "AC", "m", "V");
        reading("0.L", "MINUS", "OHM");
        ListView list = main.findViewById(R.id.lv_show_data);
        assertEquals(3, list.getAdapter().getCount());
        // Expected rows: MINUS turns 1.5 into -1.5, "012.30" with AC and m becomes 12.3 ACV(mV),
        // and the overload "0.L" stays text but still takes the sign.
        String[][] rows = {{"1", "-1.5", "DCV(V)"}, {"2", "12.3", "ACV(mV)"}, {"3", "-0.L", "RES(Ω)"}};
        for (int i = 0; i < 3; i++) {
            BleData data = (BleData) list.getAdapter().getItem(i);
            assertEquals(rows[i][1] + rows[i][2], data.getValue() + data.getType());
        }

        save(R.id.rv_save_excel);
        Sheet sheet = Workbook.getWorkbook(saved()).getSheet(0);
        assertEquals("id value type time", String.join(" ", sheet.getCell(0, 0).getContents(),
                sheet.getCell(1, 0).getContents(), sheet.getCell(2, 0).getContents(), sheet.getCell(3, 0).getContents()));
        // One header row plus three readings makes four rows, and the time column must match each
        // reading's stored time exactly.
        assertEquals(4, sheet.getRows());
        for (int i = 0; i < 3; i++) {
            for (int col = 0; col < 3; col++) {
                assertEquals(rows[i][col], sheet.getCell(col, i + 1).getContents());
            }
            assertEquals(((BleData) list.getAdapter().getItem(i)).getTime(), sheet.getCell(3, i + 1).getContents());
        }

        // Clearing the toast keeps saved() from matching the Excel save's toast, which would still
        // be the latest.
        ShadowToast.reset();
        save(R.id.rv_save_txt);
        List<String> lines = Files.readAllLines(saved().toPath());
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).matches("id +value +type +time +"));
        // The text export pads its columns with spaces rather than using tabs.
        assertTrue(lines.get(3).startsWith("3      -0.L      RES(Ω)      "));

        page(R.id.rb_home_page);
        // The reset button sits on the home page, yet it also empties the data page's list.
        tap(main.findViewById(R.id.rv_reset));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void saveIsReportedAfterTheScreenIsLeft() throws Exception {
        launch();
        reading("1.5", "V");
        // Starts the text save directly, without the popup.
        main.onSaveTxt();
        // the save thread's report is queued, and left there while the app closes
        long end = System.currentTimeMillis() + 10000;
        // Waits until the save thread has queued its report on the main looper, then closes the
        // screen before that report runs, so the toast must still appear with the activity gone.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        close();
        controller = null;
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved: "));
    }

    @Test
    public void sdPathNeedsNoMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The path stays "/iPincers/" even with storage unmounted, so it does not depend on
        // mounted storage.
        assertEquals("/iPincers/", Config.getSDPath());
    }

    @Test
    public void graphPagePlotsAndSavesThePicture() throws Exception {
        launch();
        page(R.id.rb_graph);
        reading("1.5", "V");
        // A single plotted point is not enough to save: the graph page answers "No data".
        save(0);
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
        reading("2.5", "V");
        TimeSeries series = SplineChartView.mInstance.getmSeries();
        assertEquals(2, series.getItemCount());
        assertEquals(2.5, series.getY(1), 0);
        save(0);
        BufferedImage png = ImageIO.read(saved());
        View screen = main.getWindow().getDecorView();
        Rect frame = new Rect();
        screen.getWindowVisibleDisplayFrame(frame);
        assertEquals(screen.getWidth(), png.getWidth());
        // The picture has the screen's full width and its height minus the top of the visible
        // frame, so the area above that frame is cut off.
        assertEquals(screen.getHeight() - frame.top, png.getHeight());
    }

    @Test
    public void graphRangeFollowsTheUnitAndLatchesAtItsTop() throws Exception {
        launch();
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) field(SplineChartView.mInstance, "mMultiRenderer");
        // Each step gives a value, its flags and the expected axis limit, and the axis runs from
        // minus to plus that limit. 5 V gives 40 and 3 V drops to 4. Once 500 V reaches 1000, the
        // range stays there for 3 V and for AC volts. 3 mA restarts at 40, 50 mA rises to 400, and
        // 5 mA and 5 mV stay at 400. The overload "0.L" jumps to 1000.
        Object[][] steps = {{"5", "V", 40.0}, {"3", "V", 4.0}, {"500", "V", 1000.0}, {"3", "V", 1000.0},
                {"3", "AC,V", 1000.0}, {"3", "m,A", 40.0}, {"50", "m,A", 400.0}, {"5", "m,A", 400.0},
                {"5", "m,V", 400.0}, {"0.L", "V", 1000.0}};
        for (Object[] step : steps) {
            reading((String) step[0], ((String) step[1]).split(","));
            assertEquals((double) step[2], renderer.getYAxisMax(), 0);
            assertEquals(-(double) step[2], renderer.getYAxisMin(), 0);
        }
        TimeSeries series = SplineChartView.mInstance.getmSeries();
        // The overload reading is plotted at the top of the range, 1000.
        assertEquals(1000.0, series.getY(series.getItemCount() - 1), 0);
    }

    @Test
    public void graphKeepsTheNewestPoints() throws Exception {
        launch();
        SplineChartView chart = SplineChartView.mInstance;
        // Plots 101 points one second apart; only the newest 51, with values 51 to 101, may
        // remain.
        for (int i = 1; i <= 101; i++) {
            chart.setDatas(UnitType.DCV_V, new Date(i * 1000L), i);
        }
        TimeSeries series = chart.getmSeries();
        assertEquals(51, series.getItemCount());
        for (int i = 0; i < 51; i++) {
            assertEquals(51 + i, series.getY(i), 0);
        }
    }
}
