/*
 * Plain holder for one unread dashboard notification. NotificationUtils stores lists of these as
 * JSON and tells entries apart only by id.
 */
package com.caldaza.model;

/**
 * An unread notification of a dashboard tab.
 */
public class NtfModel {
    private int id;
    private String title;
    private boolean noti;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNoti() {
        return noti;
    }

    public void setNoti(boolean noti) {
        this.noti = noti;
    }
}
