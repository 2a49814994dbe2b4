package com.garrotor.advert.vrvtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position and size (dp) an ad asks for or is given on resize; JSON form
 * {"x":0,"y":0,"width":320,"height":50}.
 */
public class ResizeBounds {
    private int x;
    private int y;
    private int width;
    private int height;

    public ResizeBounds() {
    }

    public ResizeBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads all four values; a missing or non-numeric one throws.
     */
    public void parseFromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        x = obj.getInt("x");
        y = obj.getInt("y");
        width = obj.getInt("width");
        height = obj.getInt("height");
    }

    public String getJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("x", x);
        obj.put("y", y);
        obj.put("width", width);
        obj.put("height", height);
        return obj.toString();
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
