/*
 * Stores the whole unread list as one Gson JSON array under a single preference key. Each change
 * reads the list, edits it in memory and writes it all back. Entries are matched by id only, and a
 * missing or unreadable value counts as an empty list.
 */
package com.caldaza.utils;

import android.content.Context;
import android.text.TextUtils;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.NtfModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Unread notifications of the dashboard tabs (by tab id), kept in preferences.
 */
public class NotificationUtils {

    private static final String KEY_NTF = "shared_pref_list_ntf";

    public static ArrayList<NtfModel> getNtfs(Context context) {
        try {
            String json = Preference.getString(context, KEY_NTF);
            if (!TextUtils.isEmpty(json)) {
                // The TypeToken keeps the element type, so Gson builds NtfModel objects rather
                // than maps.
                ArrayList<NtfModel> list = new Gson().fromJson(json, new TypeToken<ArrayList<NtfModel>>() {
                }.getType());
                if (list != null) {
                    return list;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Callers always get a list they can modify, even after a parse error.
        return new ArrayList<>();
    }

    private static void saveNtfs(Context context, ArrayList<NtfModel> list) {
        Preference.save(context, KEY_NTF, new Gson().toJson(list));
    }

    public static void addNtf(Context context, NtfModel ntf) {
        ArrayList<NtfModel> list = getNtfs(context);
        for (NtfModel item : list) {
            // A duplicate id is ignored, and the entry already stored keeps its title and flag.
            if (item.getId() == ntf.getId()) {
                return;
            }
        }
        list.add(ntf);
        saveNtfs(context, list);
    }

    public static boolean hasNtf(Context context, int id) {
        for (NtfModel item : getNtfs(context)) {
            if (item.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public static void removeNtf(Context context, int id) {
        ArrayList<NtfModel> list = getNtfs(context);
        // Walking backwards keeps removals from shifting unvisited indexes, so every entry with
        // this id is removed. The list is saved even when nothing matched.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getId() == id) {
                list.remove(i);
            }
        }
        saveNtfs(context, list);
    }

    /** Keeps the list as the after-login call left it. */
    public static void setListNtfFromAfterAuth(ArrayList<NtfModel> list) {
        try {
            // Replaces the stored list as a whole and uses the SDK's application context. Any
            // exception is printed.
            saveNtfs(CaldaZaSDK.getApplicationContext(), list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
