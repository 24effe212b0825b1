/* Stand-in for Firebase Analytics: sends nothing; records the events it is sent. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String entry = name + " " + (params == null ? "{}" : params.toString());
        Log.d("FirebaseAnalytics", "logEvent " + entry);
        EVENTS.add(entry);
    }

    /** The events logged so far, as "name Bundle[...]", oldest first. */
    public static List<String> events() {
        return new ArrayList<>(EVENTS);
    }
}
