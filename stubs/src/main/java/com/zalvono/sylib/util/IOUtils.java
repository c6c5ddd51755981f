/*
 * Stand-in for the maker's outside utility library (sylib util), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.util;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {

    private IOUtils() {
    }

    /** Closes the stream, ignoring a null stream and any IOException. */
    public static void closeSilently(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do: the stream is no longer used
        }
    }
}
