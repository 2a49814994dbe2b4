package com.garrotor.advert.internal.mraid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resize state for an ad. defaultSize stays true until a width or height is set, either by
 * parseJson or by a setter.
 */
public class ResizeProperties {

    private int width;
    private int height;
    private boolean modal;
    private Boolean useCustomClose;
    private boolean defaultSize = true;


    /**
     * Creates a new ResizeProperties object with the specified parameters.
     */
    public ResizeProperties(int width, int height, Boolean useCustomClose) {
        super();
        this.width = width;
        this.height = height;
        this.useCustomClose = useCustomClose;
        // No other code in this class changes modal, so isModal always returns true.
        modal = true;
    }

    /**
     * Parses the JSON resize properties object. Not all fields need to be present.
     * If a field is missing, then the current value is retained.
     * @param jsonAsString The JSON object as string
     * @throws JSONException There was an error parsing JSON data
     */
    public void parseJson(String jsonAsString) throws JSONException {
        // Missing keys keep their current values, and a present key with the wrong type throws
        // JSONException.
        JSONObject json = new JSONObject(jsonAsString);
        if (json.has("width")) {
            setWidth(json.getInt("width"));
            defaultSize = false;
        }
        if (json.has("height")) {
            setHeight(json.getInt("height"));
            defaultSize = false;
        }
        if (json.has("useCustomClose")) {
            setUseCustomClose(json.getBoolean("useCustomClose"));
        }
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", getWidth());
        json.put("height", getHeight());
        // org.json drops the key when the value is null, so a null useCustomClose is left out of
        // the output.
        json.put("useCustomClose", getUseCustomClose());
        json.put("isModal", isModal());
        return json.toString();
    }

    // Getters and Setters

    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }

    public Boolean getUseCustomClose() {
        return useCustomClose;
    }

    /**
     * Defines whether the resized ad will be modal or will still allow
     * content behind that ad to be interactive.
     */
    public boolean isModal() {
        return modal;
    }

    public void setWidth(int width) {
        this.width = width;
        this.defaultSize = false;
    }

    public void setHeight(int height) {
        this.height = height;
        this.defaultSize = false;
    }

    public void setDefaultSize(boolean defaultSize) {
        this.defaultSize = defaultSize;
    }

    public void setUseCustomClose(Boolean bool) {
        useCustomClose = bool;
    }

    public boolean isDefaultSize() {
        return defaultSize;
    }
}
