/*
 * Mutable menu entry for the dashboard column, filled through setters and read back through
 * getters. DashboardMenuAdapter reads only title_menu, urlIcon, urlIconActive, hasNtf and click;
 * the other fields are only stored here.
 */
package com.caldaza.model;

import java.util.ArrayList;

/**
 * One entry of the dashboard menu column, built from a MobMenuItem.
 */
public class ItemMenuDashboard {

    private int id_menu;
    private String title_menu;
    /**
     * Holds the raw MobMenuItem entries rather than converted entries.
     */
    private ArrayList<MobMenuItem> subId_menu;
    private int priority;
    private String urlIcon;
    private String urlIconActive;
    private boolean show;
    private String openLink;
    private int openType;
    /**
     * While true, the adapter shows the row's notification dot; false by default.
     */
    private boolean hasNtf;
    /**
     * The selected flag: true switches the adapter's row to the active icon and the other
     * background. Nothing here keeps it unique, so clearing the previously selected entry is left
     * to the caller.
     */
    private boolean click;

    public int getId_menu() {
        return id_menu;
    }

    public void setId_menu(int id_menu) {
        this.id_menu = id_menu;
    }

    public String getTitle_menu() {
        return title_menu;
    }

    public void setTitle_menu(String title_menu) {
        this.title_menu = title_menu;
    }

    public ArrayList<MobMenuItem> getSubId_menu() {
        return subId_menu;
    }

    public void setSubId_menu(ArrayList<MobMenuItem> subId_menu) {
        this.subId_menu = subId_menu;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public void setUrlIcon(String urlIcon) {
        this.urlIcon = urlIcon;
    }

    public String getUrlIconActive() {
        return urlIconActive;
    }

    public void setUrlIconActive(String urlIconActive) {
        this.urlIconActive = urlIconActive;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getOpenLink() {
        return openLink;
    }

    public void setOpenLink(String openLink) {
        this.openLink = openLink;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public boolean isHasNtf() {
        return hasNtf;
    }

    public void setHasNtf(boolean hasNtf) {
        this.hasNtf = hasNtf;
    }

    public boolean isClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }
}
