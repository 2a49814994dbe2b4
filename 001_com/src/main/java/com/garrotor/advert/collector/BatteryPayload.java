package com.garrotor.advert.collector;

import org.json.JSONObject;

/**
 * The "battery" payload: charge state, battery level and power save mode, "N/A" where off.
 */
class BatteryPayload extends DataPayload {
    String chargeState;
    String batteryLevel;
    String powerSave;

    BatteryPayload(long sessionId) {
        super(sessionId);
    }

    @Override
    JSONObject buildJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("chargeState", chargeState);
        json.put("batteryLevel", batteryLevel);
        json.put("powerSave", powerSave);
        return json;
    }
}
