/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use.
 */
package com.zalvono.sylibx.sycertificatemanager.util;

/** Base of the certificate-error helpers. */
public abstract class AbstractCertificateUtil {

    /** Told what the user chose in the certificate dialog. */
    public interface CallBack {

        /** The user trusted the certificate; it is stored, so the request may be tried again. */
        default void onCertificateTrusted() {
        }

        /** The user did not trust the certificate. */
        default void onCertificateRejected() {
        }
    }
}
