/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON the library publishes.
 */
public final class AvidJSONUtil {
    private AvidJSONUtil() {
    }

    /**
     * The view tree: the root view's state, stamped with the time it was taken.
     */
    public static JSONObject getTreeJSONObject(JSONObject state, double timestamp) {
        JSONObject tree = new JSONObject();
        try {
            tree.put("timestamp", timestamp);
            tree.put("rootView", state);
        } catch (JSONException e) {
            // A NaN or infinite timestamp is rejected; the tree is then sent without it.
        }
        return tree;
    }
}
