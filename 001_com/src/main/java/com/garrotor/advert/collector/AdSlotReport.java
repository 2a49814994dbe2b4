/*
 * Serializes one ad slot as JSON by adding a label, class name, size and free-form parameter to
 * the JSON built by AdSlotBase.
 */
package com.garrotor.advert.collector;

import android.text.TextUtils;

import org.json.JSONObject;

class AdSlotReport extends AdSlotBase {

    private String parameter;
    private String label;

    AdSlotReport(String label, String parameter, String className, String adSize, String type) {
        super(className, adSize, type);
        this.parameter = parameter;
        this.label = label;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = super.toJson();
        // Each of the four keys is written even when its value is null or empty, with "N/A" as the
        // fallback; className and size are fields inherited from AdSlotBase, filled by the super
        // constructor call.
        jsonObject.put("label", TextUtils.isEmpty(label) ? "N/A" : label);
        jsonObject.put("className", TextUtils.isEmpty(className) ? "N/A" : className);
        jsonObject.put("size", TextUtils.isEmpty(size) ? "N/A" : size);
        jsonObject.put("parameter", TextUtils.isEmpty(parameter) ? "N/A" : parameter);

        return jsonObject;
    }
}
