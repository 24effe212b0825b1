/*
 * Converts an event's value map into a Bundle and logs it with Firebase Analytics under the given
 * event name. The singleton holds no state, and each call builds a fresh Bundle. Any exception
 * during conversion or logging is printed and swallowed, so tracking failures never reach the
 * caller.
 */
package com.caldaza.component;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Sends tracking events to Firebase Analytics, with the event values as bundle parameters.
 */
public class FirebaseAnalyticsManager {

    private static final String TAG = "FirebaseAnalyticsManager";
    private static FirebaseAnalyticsManager instance;

    public static synchronized FirebaseAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new FirebaseAnalyticsManager();
        }
        return instance;
    }

    public void firebaseEventTrack(Context context, String event, Map<String, Object> values) {
        try {
            Bundle params = new Bundle();
            // A null map still sends the event, with an empty bundle.
            if (values != null) {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    Object value = entry.getValue();
                    // Integer and Long values are stored as longs, and other Number types as
                    // doubles. For example, 3 becomes 3L and 2.5f becomes 2.5.
                    if (value instanceof Long || value instanceof Integer) {
                        params.putLong(entry.getKey(), ((Number) value).longValue());
                    } else if (value instanceof Number) {
                        params.putDouble(entry.getKey(), ((Number) value).doubleValue());
                    } else {
                        // Everything else, including null, is stored as its String.valueOf text,
                        // so a null value is sent as the string "null".
                        params.putString(entry.getKey(), String.valueOf(value));
                    }
                }
            }
            Log.d(TAG, "event : " + event);
            FirebaseAnalytics.getInstance(context).logEvent(event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
