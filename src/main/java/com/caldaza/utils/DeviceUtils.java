/*
 * Collects device and install facts from Build, Locale, resources and the ad libraries. Methods
 * that read ad identifiers turn null into an empty string.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerLib;

import java.util.Locale;

/**
 * Device facts sent to the platform; every String is non-null (they go into headers).
 */
public class DeviceUtils {

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSInfo() {
        return "android-" + Build.VERSION.RELEASE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the current orientation's pixel size, so a 1080x2340 portrait phone reports
        // "2340x1080" when rotated.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static int getScreenOrientation(Context context) {
        // Returns a Configuration.ORIENTATION_* value, such as 1 for portrait or 2 for landscape.
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean isTablet(Context context) {
        // True for the large and xlarge screen-size classes, whose mask values are at least
        // SCREENLAYOUT_SIZE_LARGE.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasHardwareButtons() {
        // True only when both a back key and a home key are reported.
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }

    public static String getAdvertisingID(Context context) {
        String id = com.caldaza.ads.utils.Utils.getAdvertisingID(context);
        return id == null ? "" : id;
    }

    public static String getAppsflyerUID(Context context) {
        try {
            // Any exception thrown by the AppsFlyer call is printed, and the method returns "".
            String id = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            return id == null ? "" : id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
