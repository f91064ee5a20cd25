/*
 * Wraps android.util.Log behind a compile-time switch. LOG_ENABLED is false, so every method here
 * returns without logging anything.
 */
package net.brilazo.yottaguard.utils;

import android.util.Log;

public class YLog {
    private static final boolean LOG_ENABLED = false;

    public static void v(String tag, String message) {
        if(LOG_ENABLED) {
            // Prepending "" turns a null message into "null" instead of passing null to Log.
            Log.v(tag, "" + message);
        }
    }

    public static void i(String tag, String message) {
        if(LOG_ENABLED) {
            Log.i(tag, "" + message);
        }
    }

    public static void d(String tag, String message) {
        if(LOG_ENABLED) {
            Log.d(tag, "" + message);
        }
    }

    public static void w(String tag, String message) {
        if(LOG_ENABLED) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if(LOG_ENABLED) {
            Log.e(tag, "" + message);
        }
    }

    /**
     * This overload prints the stack trace instead of writing to Log, and only when logging is
     * enabled.
     */
    public static void e(String tag, Exception ex) {
        if (LOG_ENABLED)
            ex.printStackTrace();
    }
}
