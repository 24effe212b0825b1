/*
 * Static screen helpers. The width and height getters read the resources' display metrics, which
 * can leave out system bars. The "real" metrics come from the default display. saveMarResolution
 * stores the real size as "WIDTHxHEIGHT", and getMarResolution returns it, falling back to the
 * resource metrics.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size, density and orientation; the resolution the ads server is told ("WIDTHxHEIGHT").
 */
public class DeviceUtils {

    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidthInPixels(Context context) {
        // Follows the current orientation, so width and height swap when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightInPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The full display size, system bars included. */
    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Needs a Context whose WINDOW_SERVICE returns a WindowManager.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getRealScreenWidthInPixels(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static void saveMarResolution(Context context) {
        try {
            DisplayMetrics metrics = getRealMetrics(context);
            // Example: a 1080 by 2340 display stores "1080x2340". A failure is only printed, which
            // leaves getMarResolution on its fallback.
            SharedPreferenceUtils.saveStringValue(context, Constants.SAVE_VALUE_RESOLUTION,
                    metrics.widthPixels + "x" + metrics.heightPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getMarResolution(Context context) {
        String resolution = SharedPreferenceUtils.getStringValue(context, Constants.SAVE_VALUE_RESOLUTION);
        // Empty or missing means nothing was saved. The fallback uses the resource metrics and can
        // be smaller than the real size.
        if (TextUtils.isEmpty(resolution)) {
            resolution = getScreenWidthInPixels(context) + "x" + getScreenHeightInPixels(context);
        }
        return resolution;
    }
}
