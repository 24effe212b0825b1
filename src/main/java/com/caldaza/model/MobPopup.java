package com.caldaza.model;

/**
 * The link popup shown after login when is_show is true.
 */
public class MobPopup {
    private String link;
    private boolean isShow;

    public MobPopup(String link, boolean isShow) {
        this.link = link;
        this.isShow = isShow;
    }

    public String getLink() {
        return link;
    }

    public boolean is_show() {
        return isShow;
    }
}
