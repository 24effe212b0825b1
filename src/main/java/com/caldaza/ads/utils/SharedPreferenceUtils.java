/*
 * Reads and writes typed values in the single private preference file "ads_caldaza", opening it
 * again on each call. Every save commits synchronously and returns whether the write reached
 * storage.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferenceUtils {
    private static final String PREFERENCE_NAME = "ads_caldaza";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context ctx, String name) {
        SharedPreferences sharedPreferences = getSharedPreferences(ctx);
        // A missing key and a stored empty string both read as "".
        return sharedPreferences.getString(name, "");
    }

    public static boolean saveStringValue(Context ctx, String name, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(name, value);
        // commit blocks until the write is done, and any existing value under the same name is
        // replaced.
        return editor.commit();
    }

    public static boolean saveIntValue(Context ctx, String name, int intValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(name, intValue);
        return editor.commit();
    }

    public static boolean saveBooleanValue(Context ctx, String name, boolean boolValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, boolValue);
        return editor.commit();
    }


    public static int getIntValue(Context ctx, String name, int defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(ctx);
        // Reading a key that holds another type throws ClassCastException instead of returning the
        // default.
        return sharedPreferences.getInt(name, defaultValue);
    }

    public static boolean getBooleanValue(Context ctx, String name, boolean defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(ctx);
        return sharedPreferences.getBoolean(name, defaultValue);
    }
}
