/*
 * Stand-in for the maker's outside web-API library (sylib syapi), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syapi.webapi.net;

/** One web API as the client knows it: its supported version range and its CGI path. */
public class Api {

    private final int maxVersion;
    private final int minVersion;
    private final String path;

    public Api(int maxVersion, int minVersion, String path) {
        this.maxVersion = maxVersion;
        this.minVersion = minVersion;
        this.path = path;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public String getPath() {
        return path;
    }
}
