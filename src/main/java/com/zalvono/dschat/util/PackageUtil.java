package com.zalvono.dschat.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app package.
 */
public final class PackageUtil {

    private PackageUtil() {
    }

    /** The app's version name, or "" when the context is null or the package is not found. */
    public static String getPackageVersion(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LoggerUtil.e("package not found ", e);
            return "";
        }
    }
}
