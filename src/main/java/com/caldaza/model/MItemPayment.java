/*
 * Gson model of a payable item; parse reads a JSON array into a list, with product_id and url_png
 * mapped to camel-case fields.
 */
package com.caldaza.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A payable item for the native payment dialog.
 */
public class MItemPayment {
    private String id;
    private String name;
    /**
     * Kept as the string the JSON gives, with no numeric parsing here.
     */
    private String price;
    @SerializedName("product_id")
    private String productId;
    @SerializedName("url_png")
    private String urlPng;

    public static ArrayList<MItemPayment> parse(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<MItemPayment>>() {
        }.getType());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    /**
     * The id CmdPayment passes to the billing activity as ITEM_ID.
     */
    public String getProductId() {
        return productId;
    }

    public String getUrlPng() {
        return urlPng;
    }
}
