/*
 * Stand-in for the XCL-Charts library (org.xclcharts), which no package registry serves: only the
 * members that this app calls, written from those calls.
 */
package org.xclcharts.common;

import android.content.Context;

public class DensityUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
