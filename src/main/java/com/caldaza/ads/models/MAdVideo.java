package com.caldaza.ads.models;

import com.google.gson.annotations.SerializedName;

/**
 * The video renditions of a video ad.
 */
public class MAdVideo {
    @SerializedName("240p")
    private String video240p;

    public String get240p() {
        return video240p;
    }
}
