/*
 * Holds the server endpoints, header names and preference and broadcast keys that the networking
 * code shares. NetService.HttpInterceptor reads the header and sign names from here, and callers
 * pass the URL strings to NetUtils.
 */
package com.caldaza.ads.utils;

public class Constants {


    public static final String SDK_VERSION = "4.0.0";

    // the ads server; the property caldaza.ads.url points it elsewhere
    public static final String DOMAIN = System.getProperty("caldaza.ads.url", "https://ads.adserver.example");
    public static final String API = "/api";
    /**
     * DOMAIN and every URL built from it are fixed when this class is first loaded, so the system
     * property must be set before any code touches Constants.
     */
    public static final String DOMAIN_ADS = DOMAIN + API;

    public static final String URL_GET_ADS =  DOMAIN_ADS + "/get_ads";

    public static final String URL_GET_OFFERWALL =  DOMAIN_ADS + "/kelc5ol9cv";
    public static final String URL_CHECK_FIRST_LAUNCH = DOMAIN_ADS + "/mnzx0jfo8c/ts1_locjwl40";
    public static final String URL_CHECK_INSTALL = DOMAIN_ADS + "/mnzx0jfo8c/114j5ni";

    public static final String ADVERTISING_ID = "mars-advertising-id";

    public static final String MARS_LANG     = "mars-lang";
    public static final String MARS_OS       = "mars-os";
    public static final String MARS_RESOLUTION = "mars-resolution";
    public static final String MARS_NETWORK_TYPE = "mars-network-type";
    public static final String MARS_PACKAGE_NAME = "mars-package-name";
    public static final String MARS_SDK_VERSION = "mars-sdk-version";
    /**
     * "sign" is used both as a query parameter name and as a header name by HttpInterceptor, each
     * time with a different value.
     */
    public static final String MARS_SIGN = "sign";
    public static final String MARS_TIMESTAMP = "timestamp";
    public static final String MARS_USER_ID = "mars-user-id";

    /**
     * USER_ID holds the same header name as MARS_USER_ID.
     */
    public static final String USER_ID = "mars-user-id";
    public static final String X_REQUEST = "X-Request";

    public static final String SAVE_VALUE_RESOLUTION = "save_value_resolution";

    public static final String INTENT_FILTER = "com.caldaza.ads.broadcast";
}
