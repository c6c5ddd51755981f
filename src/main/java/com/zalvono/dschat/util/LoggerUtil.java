package com.zalvono.dschat.util;

import android.util.Log;

/**
 * The app's log. Errors are always logged; debug lines only while app logging is on (see
 * {@link AppLogUtil}).
 */
public final class LoggerUtil {

    private static final String TAG = "DSChat";

    private static volatile boolean sDebugEnabled = false;

    private LoggerUtil() {
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void d(String message) {
        if (sDebugEnabled) {
            Log.d(TAG, message);
        }
    }

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }
}
