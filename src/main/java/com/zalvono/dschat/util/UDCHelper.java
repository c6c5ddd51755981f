package com.zalvono.dschat.util;

/**
 * Usage data collection (the "analytics" setting). This build sends no usage data, so it is off
 * unless something turns it on.
 */
public final class UDCHelper {

    private static volatile boolean sEnabled = false;

    private UDCHelper() {
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }
}
