package com.garrotor.advert.internal.mraid;

import com.garrotor.advert.vrvtypes.ResizeBounds;

import org.json.JSONException;

/**
 * Position and size of the ad in dp, as getCurrentPosition and getDefaultPosition give it to the
 * creative: {"x":0,"y":0,"width":320,"height":50}.
 */
public class Position extends ResizeBounds {
    public Position(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public String toJson() throws JSONException {
        return getJson();
    }
}
