package com.garrotor.advert.internal.mraid;

import com.garrotor.advert.Size;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A size in dp as getMaxSize and getScreenSize give it to the creative: {"width":320,"height":50}.
 */
public class JsonSize extends Size {

    public JsonSize(int width, int height) {
        super(width, height);
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", getWidth());
        json.put("height", getHeight());
        return json.toString();
    }

    public String getJson() throws JSONException {
        return toJson();
    }
}
