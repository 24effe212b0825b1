package com.caldaza.model.giftimage;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Frames of the gif the floating button plays: the frame image urls and the time each shows.
 */
public class GifData {
    private static final String TAG = "GifData";
    private ArrayList<String> frames = new ArrayList<>();
    private int duration = 100;

    public ArrayList<String> getFrames() {
        return frames;
    }

    public int getDuration() {
        return duration;
    }

    // {"frames":["url", ...], "duration": ms per frame}
    public static GifData parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            GifData gifData = new GifData();
            JSONArray array = object.getJSONArray("frames");
            for (int i = 0; i < array.length(); i++) {
                gifData.frames.add(array.getString(i));
            }
            gifData.duration = object.optInt("duration", gifData.duration);
            return gifData;
        } catch (Exception e) {
            Log.e(TAG, "parse: " + e.getMessage());
        }
        return null;
    }
}
