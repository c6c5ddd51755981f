/*
 * Stand-in for the maker's outside HTTP library (sylib syhttp3), which no registry serves. Only what
 * this project's callers use (plus the record store RelayService needs).
 */
package com.zalvono.sylib.syhttp3.relay.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvono.sylib.syhttp3.relay.RelayException;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * QuickConnect helpers: telling a QuickConnect ID from a host name, and mapping a URL whose host is
 * one to the server's real URL through the records resolved so far (kept in memory). The relay is
 * asked at the address of setting {@code relay.url} (a system property), by default the stand-in
 * NAS on loopback; it answers {@code {"url": ...}} or {@code {"errno": ...}}.
 */
public final class RelayUtil {

    /** A QuickConnect ID: letters, digits and hyphens, starting with a letter; no dots. */
    private static final Pattern QUICK_CONNECT_ID = Pattern.compile("^[A-Za-z][A-Za-z0-9-]*$");

    private static final Map<RelayRecordKey, RelayRecord> RECORDS = new ConcurrentHashMap<>();

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private RelayUtil() {
    }

    /** @return true if the host is a QuickConnect ID rather than a host name or an IP address. */
    public static boolean isQuickConnectId(@Nullable String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if ("localhost".equals(host.toLowerCase(Locale.ROOT))) {
            return false;
        }
        return QUICK_CONNECT_ID.matcher(host).matches();
    }

    /**
     * @return the URL with its QuickConnect ID replaced by the real host and port of the server
     * (path and query kept); the URL itself if its host is not a QuickConnect ID.
     * @throws RelayException if the relay knows no such server or it is offline
     * @throws IOException      if the relay cannot be reached
     */
    @NonNull
    public static URL getRealURL(@NonNull URL url, boolean isHttps) throws IOException {
        String host = url.getHost();
        if (!isQuickConnectId(host)) {
            return url;
        }
        RelayRecordKey key = new RelayRecordKey(host);
        RelayRecord record = RECORDS.get(key);
        if (record == null || record.getRealURL() == null) {
            record = resolve(key, isHttps);
            putRecord(key, record);
        }
        URL real = record.getRealURL();
        if (real == null) {
            throw new IllegalStateException("no real URL for " + host);
        }
        try {
            return new URL(real.getProtocol(), real.getHost(), real.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the relay server where the QuickConnect ID's server is now.
     *
     * @throws RelayException if the relay knows no such server or it is offline
     * @throws IOException      if the relay cannot be reached
     */
    @NonNull
    public static RelayRecord resolve(@NonNull RelayRecordKey key, boolean isHttps) throws IOException {
        HttpUrl url = HttpUrl.get(System.getProperty("relay.url", "http://127.0.0.1:15000")).newBuilder()
                .addPathSegments("relay/resolve").addQueryParameter("id", key.getServerId())
                .addQueryParameter("https", String.valueOf(isHttps)).build();
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            if (answer.has("errno")) {
                throw new RelayException(answer.get("errno").getAsInt());
            }
            return new RelayRecord(new URL(answer.get("url").getAsString()));
        }
    }

    @Nullable
    public static RelayRecord getRecord(@NonNull RelayRecordKey key) {
        return RECORDS.get(key);
    }

    public static void putRecord(@NonNull RelayRecordKey key, @NonNull RelayRecord record) {
        RECORDS.put(key, record);
    }

    /** @return the keys of every record resolved so far. */
    @NonNull
    public static List<RelayRecordKey> getRecordKeys() {
        return new ArrayList<>(RECORDS.keySet());
    }
}
