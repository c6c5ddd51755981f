package com.zalvono.dschat.util;

/**
 * Usage data collection (the "analytics" setting). This build sends no usage data.
 */
public final class UDCHelper {

    private UDCHelper() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
