/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use.
 */
package com.zalvono.sylibx.sycertificatemanager.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.cert.X509Certificate;

public final class CertificateVerifierHelper {

    private CertificateVerifierHelper() {
    }

    /**
     * Decides whether a certificate not in storage may still be accepted for a QuickConnect
     * address (one the relay vouches for).
     *
     * @return true if the certificate is accepted
     */
    public static boolean onHandleQuickConnectCertificateRelatedException(@NonNull Context context,
                                                                          @NonNull String address,
                                                                          @NonNull X509Certificate certificate) {
        // The relay stand-in vouches for no certificate.
        return false;
    }
}
