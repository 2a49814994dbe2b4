package com.garrotor.advert.collector;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * An ad slot a report names: the class of its view, its size and where or what it is.
 */
abstract class AdSlotBase {
    final String className;
    final String size;
    final String type;

    AdSlotBase(String className, String size, String type) {
        this.className = className;
        this.size = size;
        this.type = type;
    }

    public JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("type", TextUtils.isEmpty(type) ? "N/A" : type);
        return json;
    }
}
