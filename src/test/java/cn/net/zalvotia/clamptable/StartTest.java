/*
 * Launches the app and checks that it opens on the home page with the save button hidden. Checking
 * each bottom radio button in turn moves the pager to its page, and save shows only on the data
 * and graph pages.
 */
package cn.net.zalvotia.clamptable;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensHomeAndNavSwitchesPages() throws Exception {
        launch();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        View save = main.findViewById(R.id.rv_title_right);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, save.getVisibility());
        int[] buttons = {R.id.rb_data, R.id.rb_graph, R.id.rb_setting, R.id.rb_home_page};
        // The arrays run in parallel with buttons, and the last entry returns to home.
        int[] pages = {1, 2, 3, 0};
        int[] saveShown = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < buttons.length; i++) {
            ((RadioButton) main.findViewById(buttons[i])).setChecked(true);
            idle();
            assertEquals(pages[i], pager.getCurrentItem());
            assertEquals(saveShown[i], save.getVisibility());
        }
    }
}
