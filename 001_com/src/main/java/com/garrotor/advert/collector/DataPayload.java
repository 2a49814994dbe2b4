package com.garrotor.advert.collector;

import org.json.JSONObject;

public abstract class DataPayload {
    long sessionId;
    String timestamp;

    //Build event as attributes of a JSONObject
    abstract JSONObject buildJson() throws Exception;

    DataPayload(long sessionId) {
        this.sessionId = sessionId;
        // Seconds since the epoch, fixed when the payload is created rather than when it is
        // serialized.
        this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    }

    //Build a complete event as a JSONObject
    JSONObject toJson() throws Exception {
        JSONObject jsonObject = buildJson();

        //add common fields
        jsonObject.put("sessionID", String.valueOf(sessionId));
        jsonObject.put("timestamp", timestamp);

        return jsonObject;
    }
}
