/*
 * Static helpers read package info, connectivity and preferences, and manage one loading dialog.
 * The dialog is held in a static field, so only one is tracked at a time: showLoading always
 * dismisses the previous dialog before showing a new one.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

/**
 * App, network and SDK facts, and the loading dialog shown while login completes.
 */
public class Utils {
    private static final String SDK_VERSION = "1.0.0";
    private static ProgressDialog loading;

    private static PackageInfo packageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getGameVersion(Context context) {
        try {
            // A missing versionName comes back as the text "null"; a failed lookup gives "".
            return String.valueOf(packageInfo(context).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getGameVersionCode(Context context) {
        try {
            return String.valueOf(packageInfo(context).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSDKVersion(Context context) {
        // The context is not used; the value is the SDK_VERSION constant.
        return SDK_VERSION;
    }

    /** "wifi", "mobile" and so on; "none" when offline. */
    public static String getNetwork(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String name = info == null ? null : info.getTypeName();
        // The type name is lowercased, so "WIFI" becomes "wifi"; with no active network the result
        // is "none".
        return name == null ? "none" : name.toLowerCase();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False when there is no active network or it is not yet connected.
        return info != null && info.isConnected();
    }

    public static void setReferrer(Context context, String referrer) {
        Preference.save(context, "shared_pref_referrer", referrer);
    }

    public static String getReferrer(Context context) {
        String referrer = Preference.getString(context, "shared_pref_referrer");
        // Never null: a missing referrer gives "".
        return referrer == null ? "" : referrer;
    }

    /** Set from the after-login "enable_dashboard". */
    public static boolean isDashboardEnabled(Context context) {
        return Preference.getBoolean(context, "shared_pref_db_enabled", false);
    }

    public static boolean canDrawOverApp(Context context) {
        // Before Android M (API 23) the overlay permission is granted at install, so the method
        // returns true without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static ContextThemeWrapper getContextThemeWrapper(Activity activity) {
        return new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    public static void showLoading(Activity activity) {
        try {
            hideLoading();
            // The dialog is indeterminate and cannot be cancelled, so Back does not close it;
            // hideLoading must be called.
            loading = ProgressDialog.show(activity, null, null, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideLoading() {
        try {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when dismiss throws, so the next showLoading starts from no dialog.
        loading = null;
    }
}
