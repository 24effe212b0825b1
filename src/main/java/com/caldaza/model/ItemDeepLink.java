/*
 * Gson model of a deep link's param object, mapping url_deep_link, url_banner and type_link to
 * fields; each field is null when its key is absent.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

/**
 * The parameter of a deep link ("gsas://notify_...?param={...}"), read with Gson.
 */
public class ItemDeepLink {

    @SerializedName("url_deep_link")
    private String urlDeepLink;
    @SerializedName("url_banner")
    private String urlBanner;
    @SerializedName("type_link")
    private String typeLink;

    public String getUrlDeepLink() {
        return urlDeepLink;
    }

    public String getUrlBanner() {
        return urlBanner;
    }

    public String getTypeLink() {
        return typeLink;
    }
}
