/*
 * Stand-in for the maker's outside web-API library (sylib syapi), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syapi.webapi.vos;

/**
 * One entry of the API info query's answer, e.g.
 * {@code "SYNO.API.Auth": {"maxVersion": 7, "minVersion": 1, "path": "entry.cgi", "requestFormat": "JSON"}}.
 */
public class ApiVo {

    public int maxVersion;
    public int minVersion;
    public String path;
    public String requestFormat;

    public ApiVo() {
    }

    public ApiVo(int maxVersion, int minVersion, String path, String requestFormat) {
        this.maxVersion = maxVersion;
        this.minVersion = minVersion;
        this.path = path;
        this.requestFormat = requestFormat;
    }

    @Override
    public String toString() {
        return "ApiVo{maxVersion=" + maxVersion + ", minVersion=" + minVersion + ", path='" + path
                + "', requestFormat='" + requestFormat + "'}";
    }
}
