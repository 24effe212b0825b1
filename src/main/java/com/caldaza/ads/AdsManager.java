/*
 * Holds a process-wide API key and user id in static fields. It also sends a first-launch request
 * once, guarded by a stored boolean flag.
 */
package com.caldaza.ads;

import android.content.Context;

import com.caldaza.ads.utils.Constants;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.SharedPreferenceUtils;

public class AdsManager {
    private static String apiKey;
    private static String userId;
    private static final String PREFS_FIRST_LAUNCH = "first_launch";

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static void startTracking(Context context) {
        try {
            // Defaults to true when nothing is stored yet.
            boolean isFirstLaunch = SharedPreferenceUtils.getBooleanValue(context, PREFS_FIRST_LAUNCH, true);
            if (isFirstLaunch) {
                NetUtils.postAsyc(context, Constants.URL_CHECK_FIRST_LAUNCH, false);
                // Cleared as soon as postAsyc returns, without checking any result. If postAsyc
                // throws, the flag stays true and the next start tries again.
                SharedPreferenceUtils.saveBooleanValue(context, PREFS_FIRST_LAUNCH, false);
            }
        } catch (Exception ex) {

        }
    }
}
