/*
 * Stand-in for the maker's outside HTTP library (sylib syhttp3), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syhttp3.relay;

import java.io.IOException;

/**
 * A QuickConnect ID could not be resolved. {@link #getErrno()} is the relay's error number, e.g.
 * 4 (ID not found), 19 (tunnel disabled), 100 (server offline).
 */
public class RelayException extends IOException {

    private final int errno;

    public RelayException(int errno) {
        this(errno, "relay error " + errno);
    }

    public RelayException(int errno, String message) {
        super(message);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
