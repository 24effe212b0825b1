/*
 * Holds the menu entries that Gson reads from a JSON array.
 */
package com.caldaza.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The dashboard menu from the after-login call (a JSON array of items).
 */
public class MobMenu {
    private ArrayList<MobMenuItem> menuItems = new ArrayList<>();

    public static MobMenu parse(String json) {
        MobMenu menu = new MobMenu();
        ArrayList<MobMenuItem> items = new Gson().fromJson(json, new TypeToken<ArrayList<MobMenuItem>>() {
        }.getType());
        // Gson returns null for empty input or a JSON null, so the empty list stays and
        // getMenuItems never returns null after parse.
        if (items != null) {
            menu.menuItems = items;
        }
        return menu;
    }

    public ArrayList<MobMenuItem> getMenuItems() {
        return menuItems;
    }
}
