/*
 * Wraps android.util.Log so that info, debug and error messages are written only while the static
 * isDebug flag is set.
 */
package cn.net.zalvotia.clamptablelibrary.utils;

import android.util.Log;

/**
 * Log, written only while isDebug is true.
 */
public class L {
    /**
     * Public and mutable. It starts false, and setting it anywhere switches logging for the whole
     * process.
     */
    public static boolean isDebug = false;

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    public static void i(Class<?> cls, String msg) {
        i(cls.getSimpleName(), msg);
    }
}
