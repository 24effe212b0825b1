/*
 * Every helper opens the private preferences file "caldaza_sdk", so all SDK keys share one
 * namespace. Writes use apply(), which updates the in-memory copy at once and saves to disk in the
 * background, so a read right after a save already sees the new value.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The SDK's SharedPreferences, read and written by key.
 */
public class Preference {
    private static final String PREF_NAME = "caldaza_sdk";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The overload is chosen by the value's static type. A key must be read back with the getter
     * of the same type, or SharedPreferences throws ClassCastException.
     */
    public static void save(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static void save(Context context, String key, Set<String> value) {
        get(context).edit().putStringSet(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // Null when the key was never saved or has been removed.
        return get(context).getString(key, null);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    /** A copy of the stored set, as a HashSet (callers cast it). */
    public static Set<String> getStringSet(Context context, String key, Set<String> defValue) {
        Set<String> value = get(context).getStringSet(key, null);
        // Copying matters because Android forbids changing the set that getStringSet returns.
        return value == null ? defValue : new java.util.HashSet<>(value);
    }

    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }
}
