/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use.
 */
package com.zalvono.sylibx.sycertificatemanager.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity;

public final class CertificateUtil extends AbstractCertificateUtil {

    private CertificateUtil() {
    }

    /**
     * Shows the server certificate behind a TLS failure and asks the user whether to trust it for
     * this address; a trusted one is stored and {@code callBack} told.
     */
    public static void handleCertificateError(@Nullable String address,
                                              @NonNull Throwable exception,
                                              @NonNull FragmentActivity activity,
                                              @Nullable CallBack callBack,
                                              @NonNull Class<? extends AbstractCertificateManageActivity> manageActivityClass) {
        // The trust dialog comes with the certificate issue.
        throw new UnsupportedOperationException("GAPS §1");
    }
}
