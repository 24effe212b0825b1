package com.caldaza.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A scrolling in-game notice: HTML text, type (1 browser, 2 web dialog) and link.
 */
public class IngameNoti {
    private String text;
    private int type;
    private String link;

    public static ArrayList<IngameNoti> parse(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<IngameNoti>>() {
        }.getType());
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
