/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use (plus what storing needs).
 */
package com.zalvono.sylibx.sycertificatemanager;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
    public void saveCertificate(@NonNull CertificateItem item) {
        update(item.getAddress(), item.getFingerprint(), true);
    }

    /** @return every trusted certificate as (address, fingerprint). */
    @NonNull
    public List<Pair<String, String>> getAll() {
        List<Pair<String, String>> all = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            for (Object fingerprint : (Set<?>) entry.getValue()) {
                all.add(Pair.create(entry.getKey().substring(KEY_PREFIX.length()), (String) fingerprint));
            }
        }
        return all;
    }

    /** Stops trusting the certificate with this fingerprint for this address. */
    public void removeCertificate(@NonNull String address, @NonNull String fingerprint) {
        update(address, fingerprint, false);
    }

    private synchronized void update(String address, String fingerprint, boolean add) {
        String key = KEY_PREFIX + address;
        Set<String> fingerprints = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        if (add) {
            fingerprints.add(fingerprint);
        } else {
            fingerprints.remove(fingerprint);
        }
        prefs.edit().putStringSet(key, fingerprints).commit();
    }
}
