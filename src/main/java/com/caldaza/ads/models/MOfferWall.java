/*
 * Parses the offer wall answer with org.json and hands the two offer arrays to Gson for
 * MOfferWallItem lists. Both lists are never null, so the getters and hasFeaturedItems need no
 * null checks.
 */
package com.caldaza.ads.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The offer wall answer: status, error text, auto-slide time, featured offers and the offer grid.
 */
public class MOfferWall {
    private int status;
    private String error;
    private long autoSlideTime;
    private ArrayList<MOfferWallItem> featuredItems;
    private ArrayList<MOfferWallItem> items;

    public MOfferWall(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // getInt throws JSONException when status is missing, so the constructor fails instead of
        // defaulting.
        status = object.getInt("status");
        // Falls back to null, so hasError is false when the key is absent.
        error = object.optString("error", null);
        // Defaults to 0 when absent.
        autoSlideTime = object.optLong("auto_slide_time");
        featuredItems = parseItems(object.optJSONArray("featured"));
        items = parseItems(object.optJSONArray("items"));
    }

    private static ArrayList<MOfferWallItem> parseItems(JSONArray array) {
        // A missing array becomes an empty list rather than null.
        if (array == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(array.toString(), new TypeToken<ArrayList<MOfferWallItem>>() {
        }.getType());
    }

    public int getStatus() {
        return status;
    }

    public boolean hasError() {
        return error != null && !error.isEmpty();
    }

    public String getError() {
        return error;
    }

    public long getAutoSlideTime() {
        return autoSlideTime;
    }

    public boolean hasFeaturedItems() {
        // Depends on parseItems never returning null.
        return !featuredItems.isEmpty();
    }

    public ArrayList<MOfferWallItem> getFeaturedItems() {
        return featuredItems;
    }

    public ArrayList<MOfferWallItem> getItems() {
        return items;
    }
}
