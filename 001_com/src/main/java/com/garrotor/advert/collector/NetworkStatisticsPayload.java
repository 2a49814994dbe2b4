package com.garrotor.advert.collector;

import com.garrotor.advert.config.NetworkStatisticsValues;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "networkStatistics" payload: one item per kind of request and protocol with the load times
 * recorded since the last report (count, min, max, average in ms), as far as the config includes
 * them.
 */
class NetworkStatisticsPayload extends DataPayload {
    List<Item> items;
    boolean includesLoadTimes = true;

    static class Item {
        String endpoint;
        String protocol;
        String networkType;
        String average;
        String count;
        String min;
        String max;
    }

    NetworkStatisticsPayload(NetworkStatisticsValues config) {
        super(0L);
    }

    @Override
    JSONObject buildJson() throws Exception {
        JSONArray array = new JSONArray();
        if (items != null) {
            for (Item item : items) {
                JSONObject json = new JSONObject();
                json.putOpt("endpoint", item.endpoint);
                json.putOpt("protocol", item.protocol);
                json.putOpt("networkType", item.networkType);
                if (includesLoadTimes) {
                    json.put("average", item.average);
                    json.put("count", item.count);
                    json.put("min", item.min);
                    json.put("max", item.max);
                }
                array.put(json);
            }
        }
        return new JSONObject().put("items", array);
    }
}
