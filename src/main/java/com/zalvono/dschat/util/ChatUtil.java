package com.zalvono.dschat.util;

/**
 * Chat-wide constants.
 */
public final class ChatUtil {

    /** The marker the server puts in a guest user's nickname. */
    public static final String GUEST = "(Guest)";

    private ChatUtil() {
    }
}
