/*
 * Gson maps the after-login JSON onto user, whose fields take the snake_case keys named in
 * @SerializedName. The enableTimer and timerData fields are transient, so Gson neither reads nor
 * writes them, and the caller fills them in through their setters after parsing.
 */
package com.caldaza.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * User info from the after-login call, plus the float button timer it enables.
 */
public class UserInfo {
    private User user;
    private transient boolean enableTimer;
    private transient TimerData timerData;

    /**
     * A new Gson is built on each call; a null or empty string gives null, and malformed JSON
     * throws JsonSyntaxException, which is not caught here.
     */
    public static UserInfo parse(String json) {
        return new Gson().fromJson(json, UserInfo.class);
    }

    public User getUser() {
        return user;
    }

    public boolean isEnableTimer() {
        return enableTimer;
    }

    public void setEnableTimer(boolean enableTimer) {
        this.enableTimer = enableTimer;
    }

    public TimerData getTimerData() {
        return timerData;
    }

    public void setTimerData(TimerData timerData) {
        this.timerData = timerData;
    }

    public static class User {
        @SerializedName("user_id")
        private String userId;
        @SerializedName("account_id")
        private String accountId;
        @SerializedName("user_name")
        private String userName;
        private String vip;
        @SerializedName("vip_image")
        private String vipImage;

        public String getUserId() {
            return userId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getUserName() {
            return userName;
        }

        public String getVip() {
            return vip;
        }

        public String getVipImage() {
            return vipImage;
        }
    }
}
