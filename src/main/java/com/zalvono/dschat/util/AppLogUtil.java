package com.zalvono.dschat.util;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zalvono.dschat.R;

import java.lang.ref.WeakReference;

/**
 * The settings' hidden switch for app logging: tapping "version" {@value #TAPS_TO_TOGGLE} times
 * turns debug logging ({@link LoggerUtil}) on or off.
 */
public final class AppLogUtil {

    public static final String KEY_VERSION = "version";
    public static final int TAPS_TO_TOGGLE = 7;

    private static WeakReference<Preference> sVersionPref;
    private static int sTapCount;

    private AppLogUtil() {
    }

    /** Listens to taps on the fragment's "version" preference; does nothing if it has none. */
    public static void bindEasterEgg(PreferenceFragment fragment) {
        Preference versionPref = fragment.findPreference(KEY_VERSION);
        if (versionPref == null) {
            return;
        }
        sTapCount = 0;
        sVersionPref = new WeakReference<>(versionPref);
        versionPref.setOnPreferenceClickListener(preference -> {
            sTapCount++;
            if (sTapCount >= TAPS_TO_TOGGLE) {
                sTapCount = 0;
                boolean enabled = !LoggerUtil.isDebugEnabled();
                LoggerUtil.setDebugEnabled(enabled);
                Context context = preference.getContext();
                Toast.makeText(context,
                        enabled ? R.string.app_log_enabled : R.string.app_log_disabled,
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    /** Stops listening; the logging state stays as it is. */
    public static void unBindEasterEgg() {
        Preference versionPref = sVersionPref == null ? null : sVersionPref.get();
        if (versionPref != null) {
            versionPref.setOnPreferenceClickListener(null);
        }
        sVersionPref = null;
        sTapCount = 0;
    }
}
