package com.garrotor.advert.collector;

import org.json.JSONObject;

/**
 * The "device" payload: storage, free space, OS version, model, Play services version and network
 * operator, "N/A" where off.
 */
class DevicePayload extends DataPayload {
    String hasExternalStorage;
    String internalFreeSpaceMb;
    String externalFreeSpaceMb;
    String osVersion;
    String deviceModel;
    String gmsVersion;
    String networkOperator;

    DevicePayload(long sessionId) {
        super(sessionId);
    }

    @Override
    JSONObject buildJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("hasExternalStorage", hasExternalStorage);
        json.put("internalFreeSpaceMb", internalFreeSpaceMb);
        json.put("externalFreeSpaceMb", externalFreeSpaceMb);
        json.put("osVersion", osVersion);
        json.put("deviceModel", deviceModel);
        json.put("gmsVersion", gmsVersion);
        json.put("networkOperator", networkOperator);
        return json;
    }
}
