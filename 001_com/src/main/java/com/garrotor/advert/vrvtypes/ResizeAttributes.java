package com.garrotor.advert.vrvtypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How an ad asks to be resized; JSON form {"animation":true}. Without the key the resize is not
 * animated.
 */
public class ResizeAttributes {
    private boolean resizeAnimation;

    /**
     * Text that is no JSON object throws.
     */
    public void parseFromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        resizeAnimation = obj.optBoolean("animation", false);
    }

    public boolean isResizeAnimation() {
        return resizeAnimation;
    }
}
