/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use.
 */
package com.zalvono.sylibx.sycertificatemanager.util;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zalvono.sylibx.sycertificatemanager.CertificateItem;
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class CertificateUtil extends AbstractCertificateUtil {

    /** Thrown by the HTTP client's trust check for a server certificate no one trusts; carries it. */
    public static class UntrustedCertificateException extends CertificateException {
        public final X509Certificate certificate;

        public UntrustedCertificateException(X509Certificate certificate, Throwable cause) {
            super("untrusted certificate: " + certificate.getSubjectX500Principal().getName(), cause);
            this.certificate = certificate;
        }
    }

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
        X509Certificate certificate = null;
        for (Throwable t = exception; t != null && certificate == null; t = t.getCause()) {
            if (t instanceof UntrustedCertificateException) {
                certificate = ((UntrustedCertificateException) t).certificate;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Untrusted certificate")
                .setCancelable(false)
                .setNeutralButton("Manage certificates",
                        (d, w) -> activity.startActivity(new Intent(activity, manageActivityClass)));
        if (certificate == null || address == null) {
            builder.setMessage(String.valueOf(exception.getMessage())).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        CertificateItem item = new CertificateItem.Builder().parse(certificate, address).build();
        builder.setMessage("The certificate of " + address + " is not trusted.\n\nSubject: " + item.getSubject()
                        + "\nIssuer: " + item.getIssuer() + "\nSHA-256: " + item.getFingerprint() + "\n\nTrust it?")
                .setPositiveButton("Trust", (d, w) -> {
                    CertificateStorageManager.getInstance(activity).saveCertificate(item);
                    if (callBack != null) callBack.onCertificateTrusted();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    if (callBack != null) callBack.onCertificateRejected();
                })
                .show();
    }
}
