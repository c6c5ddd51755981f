package com.zalvono.dschat.util;

import android.util.Log;

/**
 * The app log: written only while it is on (see {@link AppLogUtil}).
 */
public final class LoggerUtil {

    private static final String TAG = "DSChat";

    static volatile boolean sEnabled;

    private LoggerUtil() {
    }

    public static void e(String message, Throwable throwable) {
        if (sEnabled) {
            Log.e(TAG, message, throwable);
        }
    }
}
