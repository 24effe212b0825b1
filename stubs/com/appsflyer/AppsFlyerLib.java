/*
 * Stand-in for the AppsFlyer attribution SDK (old 4.x API): the members this project calls and
 * the internals AppsFlyerLib$1 uses. It sends nothing anywhere; it records the events it is sent.
 * It declares no anonymous class, because AppsFlyerLib$1 takes that binary name.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static final String PREFS = "appsflyer-data";
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
    private static AppsFlyerLib instance;
    static AppsFlyerConversionListener ˏॱ;

    private String devKey;
    private String customerUserId;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /** The events tracked so far, as "name {values}", oldest first. */
    public static List<String> events() {
        return new ArrayList<>(EVENTS);
    }

    public void enableUninstallTracking(String senderId) {
        Log.d(TAG, "enableUninstallTracking " + senderId);
    }

    public void setCollectIMEI(boolean collect) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    /**
     * An empty body, so debug logging is never switched on, unlike the AppsFlyer SDK.
     */
    public void setDebugLog(boolean debug) {
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        ˏॱ = listener;
        return this;
    }

    public void startTracking(Context context) {
        // This stub only logs; the AppsFlyer SDK's startTracking starts a session and reports the
        // launch to its servers.
        Log.d(TAG, "startTracking " + devKey + " uid " + getAppsFlyerUID(context));
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Records "name {values}" in memory and sends nothing, unlike the AppsFlyer SDK, which
        // sends in-app events to its servers; a null map is recorded as {}.
        EVENTS.add(eventName + " " + (eventValues == null ? new HashMap<String, Object>() : eventValues));
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    /** One id per install, kept in the preferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("AF_INSTALLATION", uid).apply();
        }
        return uid;
    }

    /** Deep-link attribution: merges the link's parameters into the saved data and delivers them. */
    public void sendDeepLinkData(Activity activity) {
        Uri link = activity.getIntent() == null ? null : activity.getIntent().getData();
        if (link == null) {
            return;
        }
        Map<String, String> saved = new HashMap<>();
        try {
            String json = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
            if (json != null) {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    saved.put(key, object.getString(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        s.resolve(link, new AppsFlyerLib$1(this, saved, new WeakReference<Context>(activity.getApplicationContext())));
    }

    static void access$5100(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    static void access$6700(Map<String, String> attributionData) {
        Log.d(TAG, "onAppOpenAttribution " + attributionData);
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(attributionData);
        }
    }
}
