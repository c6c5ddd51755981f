/*
 * Stand-in for the maker's outside HTTP library (sylib syhttp3), which no registry serves. Only what
 * this project's callers use (plus the certificate hook ConnectionManager installs through it).
 */
package com.zalvono.sylib.syhttp3;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylibx.sycertificatemanager.CertificateItem;
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Wraps the OkHttp builder of one connection. With {@link #trustStoredCertificates} the client
 * accepts, besides what the system trusts, a server certificate the user chose to trust for the
 * address (see {@link CertificateStorageManager}); the host name check is then waived for it. A
 * request whose host is a QuickConnect ID goes to the server's real URL as the relay last named it.
 */
public class SyHttpClient {

    @Nullable
    private static volatile Context sContext;

    private final OkHttpClient.Builder builder;

    public SyHttpClient(@NonNull OkHttpClient.Builder builder) {
        this.builder = builder;
        builder.addInterceptor(SyHttpClient::toRealUrl);
    }

    private static Response toRealUrl(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        if (!RelayUtil.isQuickConnectId(url.host())) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().url(RelayUtil.getRealURL(url.url(), url.isHttps())).build());
    }

    /** Keeps the application context for the library's helpers. */
    public static void setContext(@NonNull Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
    }

    @Nullable
    public static Context getContext() {
        return sContext;
    }

    @NonNull
    public OkHttpClient.Builder getBuilder() {
        return builder;
    }

    /**
     * Makes the client accept the certificates stored for {@code address} as well as the ones the
     * system trusts.
     */
    @NonNull
    public SyHttpClient trustStoredCertificates(@NonNull Context context, @NonNull String address) {
        final CertificateStorageManager storage = CertificateStorageManager.getInstance(context);
        final X509TrustManager system = systemTrustManager();
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (chain == null || chain.length == 0) {
                        throw e;
                    }
                    if (!isStored(storage, chain[0], address)) {
                        throw new CertificateUtil.UntrustedCertificateException(chain[0], e);
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot set up TLS", e);
        }
        final HostnameVerifier defaultVerifier = OkHostnameVerifier.INSTANCE;
        builder.hostnameVerifier((hostname, session) ->
                defaultVerifier.verify(hostname, session) || isPeerStored(storage, session, address));
        return this;
    }

    private static boolean isStored(CertificateStorageManager storage, X509Certificate certificate, String address) {
        try {
            return storage.containCertificate(new CertificateItem.Builder().parse(certificate, address).build());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isPeerStored(CertificateStorageManager storage, SSLSession session, String address) {
        try {
            Certificate[] peer = session.getPeerCertificates();
            return peer.length > 0 && peer[0] instanceof X509Certificate
                    && isStored(storage, (X509Certificate) peer[0], address);
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no system trust manager", e);
        }
        throw new IllegalStateException("no system trust manager");
    }
}
