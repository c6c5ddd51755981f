/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs). Java, because Kotlin
 * callers use both `conn.webApiInfo = x` and `conn.setWebApiInfo(x)`.
 */
package com.zalvono.sylibx.webapi;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory;
import com.zalvono.sylib.syapi.webapi.vos.ApiVo;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylibx.webapi.api.ApiInfoWebApi;
import com.zalvono.sylibx.webapi.interfaces.LogInterface;
import com.zalvono.sylibx.webapi.retrofitConverter.WebApiConverterFactory;
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode;
import com.zalvono.sylibx.webapi.throwable.WebApiException;
import com.zalvono.sylibx.webapi.vo.BaseVo;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * One connection to a server's web API: its base URL, its cookie jar, the API table the server
 * answered to the info query (also kept in a cache per base URL), and Retrofit services built on
 * an OkHttp client made for it.
 * <p>
 * Services are interfaces whose methods post to {@code webapi/{path}} with a body object
 * (see {@link WebApiConverterFactory}) and return a {@code Deferred} or a {@code Call} of a
 * {@link BaseVo}. A base URL whose host is a QuickConnect ID is mapped to the server's real URL.
 */
public class ConnectionManager implements LogInterface {

    private static final String CACHE_PREFS = "sylibx_webapi_info_cache";
    private static final Gson GSON = new Gson();
    private static final Type API_TABLE_TYPE = new TypeToken<HashMap<String, ApiVo>>() {
    }.getType();

    private final Context context;
    private final HttpUrl baseUrl;
    @Nullable
    private final String account;
    @Nullable
    private final String userInputAddress;
    private final ClearableCookieJar clearableCookieJar;

    private final Object lock = new Object();
    private Map<String, ApiVo> webApiInfo = new HashMap<>();
    private Retrofit retrofit;

    public ConnectionManager(@NonNull Context context, @NonNull HttpUrl baseUrl, @Nullable String account,
                             @Nullable String userInputAddress) {
        this(context, baseUrl, account, userInputAddress, null);
    }

    /**
     * @param cookieJar the jar for this connection's cookies; without one, cookies are kept in
     *                  memory for as long as this connection lives
     */
    public ConnectionManager(@NonNull Context context, @NonNull HttpUrl baseUrl, @Nullable String account,
                             @Nullable String userInputAddress, @Nullable ClearableCookieJar cookieJar) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.baseUrl = baseUrl;
        this.account = account;
        this.userInputAddress = userInputAddress;
        this.clearableCookieJar = cookieJar != null
                ? cookieJar : new PersistentCookieJar(new SetCookieCache(), new MemoryCookiePersistor());
    }

    /** @return the application context. */
    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public HttpUrl getBaseUrl() {
        return baseUrl;
    }

    @Nullable
    public String getAccount() {
        return account;
    }

    @Nullable
    public String getUserInputAddress() {
        return userInputAddress;
    }

    @NonNull
    public ClearableCookieJar getClearableCookieJar() {
        return clearableCookieJar;
    }

    /**
     * @return the API table (name to entry); if none was set, the one cached for this base URL
     * (empty if there is none)
     */
    @NonNull
    public Map<String, ApiVo> getWebApiInfo() {
        synchronized (lock) {
            if (webApiInfo.isEmpty()) {
                Map<String, ApiVo> cached = loadWebApiInfoFromCache();
                if (cached != null) {
                    webApiInfo = cached;
                }
            }
            return Collections.unmodifiableMap(webApiInfo);
        }
    }

    public void setWebApiInfo(@NonNull Map<String, ApiVo> webApiInfo) {
        synchronized (lock) {
            this.webApiInfo = new HashMap<>(webApiInfo);
        }
    }

    /** Keeps the API table for this base URL, for later connections to the same server. */
    public void saveWebApiInfoToCache() {
        String json;
        synchronized (lock) {
            json = GSON.toJson(webApiInfo, API_TABLE_TYPE);
        }
        cachePrefs().edit().putString(cacheKey(), json).apply();
    }

    /** @return true if the server offers the API. */
    public boolean containApi(@NonNull String name) {
        return getWebApiInfo().containsKey(name);
    }

    /**
     * @return the server's entry for the API
     * @throws IllegalStateException if the server does not offer it (or no table is known)
     */
    @NonNull
    public ApiVo getApi(@NonNull String name) {
        ApiVo api = getWebApiInfo().get(name);
        if (api == null) {
            throw new IllegalStateException("API not offered by " + baseUrl + ": " + name);
        }
        return api;
    }

    /**
     * @return the CGI path of the API (below {@code webapi/}); {@code query.cgi} for the info API
     * even before the table is known
     * @throws IllegalStateException if the server does not offer the API
     */
    @NonNull
    public String getPath(@NonNull String name) {
        ApiVo api = getWebApiInfo().get(name);
        if (api == null && ApiInfoWebApi.API_NAME.equals(name)) {
            return ApiInfoWebApi.API_PATH;
        }
        if (api == null || api.path == null) {
            throw new IllegalStateException("API not offered by " + baseUrl + ": " + name);
        }
        return api.path;
    }

    /** @return a Retrofit service of this connection. */
    @NonNull
    public <T> T createApiService(@NonNull Class<T> service) throws IOException {
        return getRetrofit().create(service);
    }

    /**
     * Checks a web-API answer.
     *
     * @throws WebApiException with the answer's error code if it is missing or not a success
     */
    public void validate(@Nullable BaseVo<?> vo) throws WebApiException {
        if (vo == null) {
            throw new WebApiException(WebApiErrorCode.WEBAPI_ERR_UNKNOWN.getCode());
        }
        if (!vo.getSuccess()) {
            BaseVo.ErrorVo error = vo.getError();
            throw new WebApiException(error != null ? error.getCode() : WebApiErrorCode.WEBAPI_ERR_UNKNOWN.getCode());
        }
    }

    /**
     * Queries the server's API table on the calling thread, keeps it and caches it.
     *
     * @return the table
     * @throws IOException     on a network failure
     * @throws WebApiException if the server answers with an error
     */
    @NonNull
    public Map<String, ApiVo> queryAllAsync() throws IOException {
        Map<String, ApiVo> result = ApiInfoWebApi.queryAll(this);
        setWebApiInfo(result);
        saveWebApiInfoToCache();
        return result;
    }

    /**
     * Makes sure the API table is known: from memory, from the cache, or else by querying the
     * server (on the calling thread).
     */
    public void checkAndQueryAllAsync() throws IOException {
        if (getWebApiInfo().isEmpty()) {
            queryAllAsync();
        }
    }

    /** Forgets the API table, in memory and in the cache. */
    public void clearData() {
        synchronized (lock) {
            webApiInfo = new HashMap<>();
        }
        cachePrefs().edit().remove(cacheKey()).apply();
    }

    /**
     * Lets a subclass change the OkHttp client of this connection. Called once, when the first
     * service is created, after {@link #setupSynoCertificateInterceptor}.
     */
    @NonNull
    public OkHttpClient.Builder setupOkHttpBuilder(@NonNull OkHttpClient.Builder builder) {
        return builder;
    }

    /**
     * Sets up which server certificates the client accepts: by default the system's and the ones
     * the user chose to trust for this connection's address.
     */
    public void setupSynoCertificateInterceptor(@NonNull SyHttpClient syHttpClient) {
        String address = userInputAddress != null && !userInputAddress.isEmpty()
                ? userInputAddress : baseUrl.host();
        syHttpClient.trustStoredCertificates(context, address);
    }

    private Retrofit getRetrofit() throws IOException {
        synchronized (lock) {
            if (retrofit == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .cookieJar(clearableCookieJar)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS);
                setupSynoCertificateInterceptor(new SyHttpClient(builder));
                builder = setupOkHttpBuilder(builder);
                retrofit = new Retrofit.Builder()
                        .baseUrl(realBaseUrl())
                        .client(builder.build())
                        .addConverterFactory(WebApiConverterFactory.create(GSON))
                        .addCallAdapterFactory(CoroutineCallAdapterFactory.create())
                        .build();
            }
            return retrofit;
        }
    }

    /** @return the base URL with a QuickConnect ID mapped to the real server, ending in '/'. */
    private HttpUrl realBaseUrl() throws IOException {
        HttpUrl url = baseUrl;
        if (RelayUtil.isQuickConnectId(url.host())) {
            URL real = RelayUtil.getRealURL(url.url(), url.isHttps());
            HttpUrl parsed = HttpUrl.get(real);
            if (parsed == null) {
                throw new IllegalStateException("cannot use the relay's URL " + real);
            }
            url = parsed;
        }
        String text = url.toString();
        return text.endsWith("/") ? url : HttpUrl.get(text + "/");
    }

    private SharedPreferences cachePrefs() {
        return context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
    }

    private String cacheKey() {
        return baseUrl.toString();
    }

    @Nullable
    private Map<String, ApiVo> loadWebApiInfoFromCache() {
        String json = cachePrefs().getString(cacheKey(), null);
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, API_TABLE_TYPE);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** Keeps cookies for as long as the jar lives. */
    private static final class MemoryCookiePersistor implements CookiePersistor {
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized List<Cookie> loadAll() {
            return new ArrayList<>(cookies);
        }

        @Override
        public synchronized void saveAll(Collection<Cookie> newCookies) {
            for (Cookie cookie : newCookies) {
                removeSame(cookie);
                cookies.add(cookie);
            }
        }

        @Override
        public synchronized void removeAll(Collection<Cookie> old) {
            for (Cookie cookie : old) {
                removeSame(cookie);
            }
        }

        @Override
        public synchronized void clear() {
            cookies.clear();
        }

        private void removeSame(Cookie cookie) {
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Cookie held = cookies.get(i);
                if (held.name().equals(cookie.name()) && held.domain().equals(cookie.domain())
                        && held.path().equals(cookie.path()) && held.secure() == cookie.secure()
                        && held.hostOnly() == cookie.hostOnly()) {
                    cookies.remove(i);
                }
            }
        }
    }
}
