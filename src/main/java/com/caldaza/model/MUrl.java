package com.caldaza.model;

/**
 * A URL for a web dialog, and whether it is a forced update (no close).
 */
public class MUrl {
    private String url;
    private boolean isForceUpdate;

    public MUrl(String url, boolean isForceUpdate) {
        this.url = url;
        this.isForceUpdate = isForceUpdate;
    }

    public String getUrl() {
        return url;
    }

    public boolean isForceUpdate() {
        return isForceUpdate;
    }
}
