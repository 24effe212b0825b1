package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the Facebook upgrade call: status, message and the new access token.
 */
public class LoginResponse {
    private int status;
    private String message;
    @SerializedName("access_token")
    private String accessToken;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
