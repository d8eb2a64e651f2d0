/*
 * Stand-in for the XCL-Charts library (org.xclcharts), which no package registry serves: only the
 * members that this app calls, written from those calls.
 */
package org.xclcharts.common;

import android.graphics.Paint;

public class DrawHelper {

    private static final DrawHelper instance = new DrawHelper();

    public static DrawHelper getInstance() {
        return instance;
    }

    public float getTextWidth(Paint paint, String str) {
        return paint.measureText(str);
    }
}
