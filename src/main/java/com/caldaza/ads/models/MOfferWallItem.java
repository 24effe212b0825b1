/*
 * Gson model of one offer wall entry. @SerializedName maps the snake_case JSON keys, and the
 * banner bytes are filled in later through setBannerData.
 */
package com.caldaza.ads.models;

import com.google.gson.annotations.SerializedName;

/**
 * One offer of the offer wall.
 */
public class MOfferWallItem {
    private String name;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("open_url")
    private String openUrl;
    @SerializedName("banner_url")
    private String bannerUrl;
    @SerializedName("app_icon_url")
    private String appIconUrl;
    /**
     * Kept as a String, exactly as the server sends it, not parsed as a number.
     */
    @SerializedName("count_downloaded")
    private String countDownloaded;
    /**
     * Defaults to 0 when the JSON omits it.
     */
    private int coin;
    /**
     * Transient, so Gson neither reads nor writes it; it holds the downloaded banner bytes.
     */
    private transient byte[] bannerData;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public String getCountDownloaded() {
        return countDownloaded;
    }

    public int getCoin() {
        return coin;
    }

    public byte[] getBannerData() {
        return bannerData;
    }

    public void setBannerData(byte[] bannerData) {
        this.bannerData = bannerData;
    }
}
