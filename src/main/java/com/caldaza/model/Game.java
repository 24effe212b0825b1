/*
 * Gson model of the game configuration: parse maps the JSON and leaves ex null, level null and
 * timeSession 0 when those keys are absent.
 */
package com.caldaza.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Game configuration from the before-login call.
 */
public class Game {
    private Ex ex;
    // comma-separated levels that fire ft_level_platform
    private String level;
    // session length in minutes
    @SerializedName("time_session")
    private long timeSession;

    /**
     * Gson returns null for empty input rather than an empty Game.
     */
    public static Game parse(String json) {
        return new Gson().fromJson(json, Game.class);
    }

    public Ex getEx() {
        return ex;
    }

    public String getLevel() {
        return level;
    }

    public long getTimeSession() {
        return timeSession;
    }

    public static class Ex {
        @SerializedName("show_logo")
        private boolean showLogo;

        public boolean isShowLogo() {
            return showLogo;
        }
    }
}
