/*
 * Stand-in for the maker's outside HTTP library (sylib syhttp3), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syhttp3.relay;

import androidx.annotation.Nullable;

import java.net.URL;

/** What a QuickConnect ID resolved to: the server's real URL (scheme, host and port). */
public class RelayRecord {

    @Nullable
    private final URL realURL;

    public RelayRecord(@Nullable URL realURL) {
        this.realURL = realURL;
    }

    @Nullable
    public URL getRealURL() {
        return realURL;
    }

    @Override
    public String toString() {
        return "RelayRecord{" + realURL + "}";
    }
}
