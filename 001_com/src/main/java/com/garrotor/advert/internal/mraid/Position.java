package com.garrotor.advert.internal.mraid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position and size of the ad in dp, as getCurrentPosition and getDefaultPosition give it to the
 * creative: {"x":0,"y":0,"width":320,"height":50}.
 */
public class Position {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Position(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x", x);
        json.put("y", y);
        json.put("width", width);
        json.put("height", height);
        return json.toString();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
