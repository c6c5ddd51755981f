package com.zalvono.dschat.util;

import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zalvono.dschat.R;

/**
 * The settings' hidden switch: every seventh tap on "version" turns the app log
 * ({@link LoggerUtil}) on or off.
 */
public final class AppLogUtil {

    private static int sTapCount;

    private AppLogUtil() {
    }

    public static void bindEasterEgg(PreferenceFragment fragment) {
        sTapCount = 0;
        fragment.findPreference("version").setOnPreferenceClickListener(preference -> {
            if (++sTapCount % 7 == 0) {
                LoggerUtil.sEnabled = !LoggerUtil.sEnabled;
                Toast.makeText(preference.getContext(),
                        LoggerUtil.sEnabled ? R.string.app_log_enabled : R.string.app_log_disabled,
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    public static void unBindEasterEgg() {
        sTapCount = 0;
    }
}
