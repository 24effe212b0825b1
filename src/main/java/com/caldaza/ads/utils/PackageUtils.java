package com.caldaza.ads.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package install util
 */

public class PackageUtils {
    /**
     * Check package is installed
     * @param context
     * @param packageName the package name to check
     * @return true if the package is installed
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
