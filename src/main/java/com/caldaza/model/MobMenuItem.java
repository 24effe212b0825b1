/*
 * Gson model of one menu entry, mapping snake_case keys to fields. sub_menu nests further entries
 * of the same type, so a menu forms a tree.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One dashboard menu entry; sub menu entries are tabs with an action URL.
 */
public class MobMenuItem {
    private int id;
    private String title;
    private String action;
    private int priority;
    private String icon;
    @SerializedName("icon_active")
    private String iconActive;
    /**
     * An absent is_show reads as false.
     */
    @SerializedName("is_show")
    private boolean show;
    @SerializedName("open_link")
    private String openLink;
    // 0 opens the sub menu in the dashboard
    @SerializedName("open_type")
    private int openType;
    /**
     * Null rather than an empty list when sub_menu is absent, so check it before iterating.
     */
    @SerializedName("sub_menu")
    private ArrayList<MobMenuItem> subMenu;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }

    public int getPriority() {
        return priority;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconActive() {
        return iconActive;
    }

    public boolean isShow() {
        return show;
    }

    public String getOpenLink() {
        return openLink;
    }

    public int getOpenType() {
        return openType;
    }

    public ArrayList<MobMenuItem> getSubMenu() {
        return subMenu;
    }
}
