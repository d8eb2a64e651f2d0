/*
 * Screen size in pixels, read from the display metrics, and a screenshot of an activity's window
 * with the status bar cut off.
 */
package cn.net.zalvotia.clamptable.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Draws the window into a bitmap and leaves out the status bar above its visible frame.
     */
    public static Bitmap snapShotWithoutStatusBar(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Call only after layout. The bitmap takes the decor view's laid-out size, and a width or
        // height of 0 makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame, in window coordinates, is taken as the status bar height.
        // For example, a top of 48 on a 1280-pixel view keeps rows 48 to 1279.
        int statusBarHeight = frame.top;
        return Bitmap.createBitmap(bmp, 0, statusBarHeight, bmp.getWidth(), bmp.getHeight() - statusBarHeight);
    }
}
