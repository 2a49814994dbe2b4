package com.garrotor.advert.collector;

import android.text.TextUtils;

import androidx.core.util.Pair;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PayloadRecord extends AdSlotBase
{
    private List<Pair<String, String>> pairs;

    PayloadRecord(String className, String size, List<Pair<String, String>> pairs, String location)
    {
        super(className, size, location);
        this.pairs = pairs;
    }

    @Override
    public JSONObject toJson() throws Exception
    {
        JSONObject result = super.toJson();

        result.put("size", !TextUtils.isEmpty(size) ? size : "N/A");
        result.put("className", !TextUtils.isEmpty(className) ? className : "N/A");

        JSONArray data = new JSONArray();
        if(pairs != null) {
            for (Pair<String, String> pair : pairs) {
                JSONObject obj = new JSONObject();
                obj.put(pair.first, pair.second);
                data.put(obj);
            }
        }
        result.put("data", data);

        return result;
    }
}
