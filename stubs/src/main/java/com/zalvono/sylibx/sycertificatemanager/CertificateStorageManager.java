/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use (plus what storing needs).
 */
package com.zalvono.sylibx.sycertificatemanager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * The certificates the user chose to trust, per address, kept in the app's private
 * SharedPreferences as sets of fingerprints.
 */
public class CertificateStorageManager {

    private static final String PREFS = "sy_certificate_storage";
    private static final String KEY_PREFIX = "address:";

    private static volatile CertificateStorageManager instance;

    private final SharedPreferences prefs;

    private CertificateStorageManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @NonNull
    public static CertificateStorageManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (CertificateStorageManager.class) {
                if (instance == null) {
                    Context app = context.getApplicationContext();
                    instance = new CertificateStorageManager(app != null ? app : context);
                }
            }
        }
        return instance;
    }

    /** @return true if the user trusts this certificate for this address. */
    public boolean containCertificate(@NonNull CertificateItem item) {
        Set<String> fingerprints = prefs.getStringSet(KEY_PREFIX + item.getAddress(), null);
        return fingerprints != null && fingerprints.contains(item.getFingerprint());
    }

    /** Records that the user trusts this certificate for this address. */
    public synchronized void saveCertificate(@NonNull CertificateItem item) {
        String key = KEY_PREFIX + item.getAddress();
        Set<String> fingerprints = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        fingerprints.add(item.getFingerprint());
        prefs.edit().putStringSet(key, fingerprints).commit();
    }
}
