package com.garrotor.advert.collector;

import org.json.JSONObject;

/**
 * The "applicationDetails" payload: the declared permissions as a bit mask and the SDK mode.
 */
class ApplicationDetailsPayload extends DataPayload {
    String permissionMask;
    String batteryOptimization;

    ApplicationDetailsPayload(long sessionId) {
        super(sessionId);
    }

    @Override
    JSONObject buildJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("permissionMask", permissionMask);
        json.put("batteryOptimization", batteryOptimization);
        return json;
    }
}
