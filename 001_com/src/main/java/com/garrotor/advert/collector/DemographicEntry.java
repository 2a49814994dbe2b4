package com.garrotor.advert.collector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "demographics" payload: the values of the user's profile the config enables; a value left
 * unset is not sent.
 */
class DemographicEntry extends DataPayload {
    String age;
    String ageRange;
    String gender;
    String income;
    String incomeRange;
    String education;
    String ethnicity;
    String maritalStatus;
    final List<DemographicPair> pairs = new ArrayList<>();

    DemographicEntry(long sessionId) {
        super(sessionId);
    }

    @Override
    JSONObject buildJson() throws Exception {
        JSONObject json = new JSONObject();
        json.putOpt("age", age);
        json.putOpt("ageRange", ageRange);
        json.putOpt("gender", gender);
        json.putOpt("income", income);
        json.putOpt("incomeRange", incomeRange);
        json.putOpt("education", education);
        json.putOpt("ethnicity", ethnicity);
        json.putOpt("maritalStatus", maritalStatus);
        if (!pairs.isEmpty()) {
            JSONArray other = new JSONArray();
            for (DemographicPair pair : pairs) {
                other.put(new JSONObject().put(pair.name, pair.value));
            }
            json.put("pairs", other);
        }
        return json;
    }
}
