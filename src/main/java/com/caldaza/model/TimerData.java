package com.caldaza.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The after-login timers of the floating button: each runs from start_time to end_time (unix seconds).
 */
public class TimerData {
    private ArrayList<Item> timers = new ArrayList<>();

    public static class Item {
        private long start_time;
        private long end_time;
    }

    public static TimerData parse(JSONArray array) {
        TimerData timerData = new TimerData();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Item item = new Item();
                item.start_time = object.optLong("start_time");
                item.end_time = object.getLong("end_time");
                timerData.timers.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timerData;
    }

    /** End (ms) of the timer running at now (ms), 0 when none runs. */
    public long getEndTime(long now) {
        for (Item item : timers) {
            if (item.start_time * 1000L <= now && now < item.end_time * 1000L) {
                return item.end_time * 1000L;
            }
        }
        return 0;
    }
}
