/*
 * Stand-in for the maker's outside data library (sylib data), which no registry serves. Only what this
 * project's callers use (plus what ConnectData needs).
 */
package com.zalvono.sylib.data;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * A server address the user typed ("nas.local", "https://10.0.0.2:5001", "[fe80::1]/dsm"), made
 * into a URL: an explicit scheme wins over the caller's {@code isHttps}, an explicit port over the
 * default ports, and a path is kept.
 */
public class SynoURL {

    private final URL url;
    private final boolean isHttps;
    private final boolean hasExplicitPort;

    private SynoURL(URL url, boolean isHttps, boolean hasExplicitPort) {
        this.url = url;
        this.isHttps = isHttps;
        this.hasExplicitPort = hasExplicitPort;
    }

    @NonNull
    public URL getUrl() {
        return url;
    }

    public boolean isHttps() {
        return isHttps;
    }

    /** @return true if the address named its own port. */
    public boolean hasExplicitPort() {
        return hasExplicitPort;
    }

    /**
     * @param address   what the user typed
     * @param isHttps   the scheme to use when the address names none
     * @param httpPort  the port for http when the address names none
     * @param httpsPort the port for https when the address names none
     * @throws IllegalArgumentException if the address is empty or not a host[:port][/path]
     */
    @NonNull
    public static SynoURL composeValidURL(String address, boolean isHttps, int httpPort, int httpsPort) {
        if (address == null || address.trim().isEmpty()) {
            throw new IllegalArgumentException("address is empty");
        }
        String rest = address.trim();
        boolean https = isHttps;
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd >= 0) {
            String scheme = rest.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
            if ("https".equals(scheme)) {
                https = true;
            } else if ("http".equals(scheme)) {
                https = false;
            } else {
                throw new IllegalArgumentException("unsupported scheme: " + scheme);
            }
            rest = rest.substring(schemeEnd + 3);
        }

        String path = "";
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            path = rest.substring(slash);
            rest = rest.substring(0, slash);
        }

        String host;
        String portText = null;
        if (rest.startsWith("[")) {
            int end = rest.indexOf(']');
            if (end < 0) {
                throw new IllegalArgumentException("invalid address: " + address);
            }
            host = rest.substring(0, end + 1);
            String after = rest.substring(end + 1);
            if (after.startsWith(":")) {
                portText = after.substring(1);
            } else if (!after.isEmpty()) {
                throw new IllegalArgumentException("invalid address: " + address);
            }
        } else if (rest.indexOf(':') != rest.lastIndexOf(':')) {
            // A bare IPv6 address: no port can be told apart, so it has none.
            host = "[" + rest + "]";
        } else {
            int colon = rest.indexOf(':');
            if (colon >= 0) {
                host = rest.substring(0, colon);
                portText = rest.substring(colon + 1);
            } else {
                host = rest;
            }
        }
        if (host.isEmpty() || "[]".equals(host)) {
            throw new IllegalArgumentException("invalid address: " + address);
        }

        int port;
        boolean explicitPort = portText != null && !portText.isEmpty();
        if (explicitPort) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid port in address: " + address, e);
            }
            if (port <= 0 || port > 65535) {
                throw new IllegalArgumentException("invalid port in address: " + address);
            }
        } else {
            port = https ? httpsPort : httpPort;
        }

        try {
            return new SynoURL(new URL(https ? "https" : "http", host, port, path), https, explicitPort);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid address: " + address, e);
        }
    }
}
