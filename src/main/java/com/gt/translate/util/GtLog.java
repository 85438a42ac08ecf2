/*
 * Static logging helpers that write under one fixed tag. A global switch can silence debug, info
 * and warning output.
 */
package com.gt.translate.util;

import android.util.Log;

public final class GtLog {
    private static final String TAG = "GameTranslation";
    /**
     * Starts true and is a plain static field, so a change made on one thread is not guaranteed to
     * be seen at once by another.
     */
    private static boolean enabled = true;

    private GtLog() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void d(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (enabled) {
            Log.w(TAG, message);
        }
    }

    public static void w(String message, Throwable throwable) {
        if (enabled) {
            Log.w(TAG, message, throwable);
        }
    }

    /**
     * Error logging skips the enabled check, so errors are written even after setEnabled(false).
     */
    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
