/*
 * Shows toasts: short ones from text or from a string resource id, and long ones from text.
 */
package cn.net.zalvotia.clamptablelibrary.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast
 */
public class T {

    public static void showShort(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The int is a string resource id, not a number to display.
     */
    public static void showShort(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
