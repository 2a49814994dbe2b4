package com.garrotor.advert.collector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "settings" payload: time zone, location and permission state, language, region, proxy and
 * the languages of the enabled input methods.
 */
class SettingsPayload extends DataPayload {
    String timezone;
    String locationEnabled;
    String language;
    String proxy;
    String externalStorage;
    String fineLocation;
    String region;
    final List<String> languages = new ArrayList<>();

    SettingsPayload(long sessionId) {
        super(sessionId);
    }

    @Override
    JSONObject buildJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("timezone", timezone);
        json.put("locationEnabled", locationEnabled);
        json.put("language", language);
        json.put("proxy", proxy);
        json.put("externalStorage", externalStorage);
        json.put("fineLocation", fineLocation);
        json.put("region", region);
        json.put("languages", new JSONArray(languages));
        return json;
    }
}
