/*
 * Two preference keys hold the timer state: an on/off flag and the timer JSON. createTimerView
 * reads both and builds a started CountdownChronometer. The JSON is read with Gson into TimerData,
 * so it must use that class's field names: a "timers" array of objects with "start_time" and
 * "end_time" in unix seconds.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.caldaza.CaldaZaHelper;
import com.caldaza.gui.CountdownChronometer;
import com.caldaza.model.TimerData;
import com.google.gson.Gson;

/**
 * Keeps the after-login timer of the floating button and builds its countdown view.
 */
public class FloatButtonTimerHelper {
    private static final String TAG = "FloatButtonTimerHelper";
    private static final String KEY_ENABLED = "shared_pref_float_button_timer_enabled";
    private static final String KEY_TIMER = "shared_pref_float_button_timer";

    public static void enableFloatButtonTimer(Activity activity, boolean enabled) {
        Preference.save(activity, KEY_ENABLED, enabled);
    }

    public static void saveFloatButtonTimer(Activity activity, String json) {
        // Stores the JSON before calling CaldaZaHelper.updateTimer, so anything read during that
        // call sees the new value.
        Preference.save(activity, KEY_TIMER, json);
        CaldaZaHelper.updateTimer();
    }

    /** Countdown to the end of the running timer, or null when the timer is off or none runs. */
    public static CountdownChronometer createTimerView(Context context) {
        try {
            String json = Preference.getString(context, KEY_TIMER);
            // A disabled flag, which defaults to false, or a missing JSON string gives no view.
            if (!Preference.getBoolean(context, KEY_ENABLED, false) || TextUtils.isEmpty(json)) {
                return null;
            }
            // For example, a timer from 1000 to 2000 s at now = 1,500,000 ms gives end = 2,000,000
            // ms; at exactly 2,000,000 ms it has ended and gives 0.
            long end = new Gson().fromJson(json, TimerData.class).getEndTime(System.currentTimeMillis());
            Log.d(TAG, "timer end: " + end);
            if (end == 0) {
                return null;
            }
            CountdownChronometer timerView = new CountdownChronometer(context, end);
            timerView.setTextColor(Color.WHITE);
            // ARGB black at alpha 0xCC, about 80 percent opaque.
            timerView.setBackgroundColor(0xCC000000);
            timerView.setGravity(Gravity.CENTER);
            timerView.start();
            return timerView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
