/*
 * Stand-in for the maker's outside web-API library (sylib syapi), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syapi.webapi.data;

import androidx.annotation.NonNull;

import com.zalvono.sylib.data.SynoURL;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An address the user typed and what kind of server may answer there. It gives the URLs worth
 * trying: the address's own port if it names one; otherwise the NAS ports (5000 http / 5001 https)
 * if DSM is supported, the router ports (8000 / 8001) if SRM is, and the scheme's standard port
 * (80 / 443).
 */
public class ConnectData {

    public static final int DSM_HTTP_PORT = 5000;
    public static final int DSM_HTTPS_PORT = 5001;
    public static final int SRM_HTTP_PORT = 8000;
    public static final int SRM_HTTPS_PORT = 8001;
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;

    private final String address;
    private final boolean isHttps;
    private final boolean supportSrm;
    private final boolean supportDsm;

    public ConnectData(String address, boolean isHttps, boolean supportSrm, boolean supportDsm) {
        this.address = address;
        this.isHttps = isHttps;
        this.supportSrm = supportSrm;
        this.supportDsm = supportDsm;
    }

    /** @return the candidate URLs, without duplicates; empty if the address is not valid. */
    @NonNull
    public List<URL> getPossibleUrlList() {
        SynoURL probe;
        try {
            probe = SynoURL.composeValidURL(address, isHttps, HTTP_PORT, HTTPS_PORT);
        } catch (IllegalArgumentException e) {
            return Collections.emptyList();
        }
        if (probe.hasExplicitPort()) {
            return Collections.singletonList(probe.getUrl());
        }
        boolean https = probe.isHttps();
        // Keyed by text: URL.equals would resolve the host.
        Map<String, URL> result = new LinkedHashMap<>();
        if (supportDsm) {
            put(result, SynoURL.composeValidURL(address, https, DSM_HTTP_PORT, DSM_HTTPS_PORT).getUrl());
        }
        if (supportSrm) {
            put(result, SynoURL.composeValidURL(address, https, SRM_HTTP_PORT, SRM_HTTPS_PORT).getUrl());
        }
        put(result, probe.getUrl());
        return new ArrayList<>(result.values());
    }

    private static void put(Map<String, URL> urls, URL url) {
        if (!urls.containsKey(url.toString())) {
            urls.put(url.toString(), url);
        }
    }
}
