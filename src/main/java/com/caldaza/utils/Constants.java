package com.caldaza.utils;

/**
 * Addresses of the platform's web pages; caldaza.web.url points them elsewhere.
 */
public class Constants {
    public static final String BASE_URL_DOMAIN = System.getProperty("caldaza.web.url", "https://id.caldaza.example");
    public static final String URL_USER = BASE_URL_DOMAIN + "/user/login";
    public static final String URL_PAYMENT = BASE_URL_DOMAIN + "/payment";
}
