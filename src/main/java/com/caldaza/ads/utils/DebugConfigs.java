/*
 * Supplies the debug switch and the log tag for LogUtils. The tag comes from a configs.properties
 * file, cached in a static Properties once it has any entry. "AD-SDK" is the fallback whenever the
 * file or its tag key is missing or reading fails.
 */
package com.caldaza.ads.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class DebugConfigs {
    private static final boolean DEBUG = false;
    private static Properties properties = new Properties();
    private static final String CONFIG_FILE_NAME = "configs.properties";
    private static final String PROPERTY_DEBUG = "debug";
    private static final String PROPERTY_TAG = "tag";
    private static final String TAG = "AD-SDK";// default tag

    /**
     * Returns the constant DEBUG flag whatever the context; while it is false, LogUtils writes
     * nothing and NetService adds no body logger.
     */
    public static boolean isDebugEnable(Context context) {
        return DEBUG;
    }

    public static String getTag(Context context) {
        try {
            final Properties properties = getProperties(context);
            if (properties.isEmpty()) {
                return TAG;
            }
            return properties.containsKey(PROPERTY_TAG) ? properties.getProperty(PROPERTY_TAG) : TAG;
        } catch (Exception e) {
            return TAG;
        }
    }

    // reads the config from META-INF first, then falls back to assets
    private static Properties getProperties(Context context) throws Exception {
        // The cache test is emptiness, so an empty or absent config file is looked up again on
        // every call.
        if (!properties.isEmpty()) {
            return properties;
        }
        try (InputStream resource = context.getClassLoader().getResourceAsStream("META-INF/" + CONFIG_FILE_NAME)) {
            if (resource != null) {
                properties.load(resource);
            }
        }
        if (!properties.isEmpty()) {
            return properties;
        }
        // Reached only when META-INF gave no entries; a missing asset throws here, and getTag
        // turns that into the default tag.
        try (InputStream rawResource = context.getAssets().open(CONFIG_FILE_NAME)) {
            properties.load(rawResource);
        }
        return properties;
    }
}
