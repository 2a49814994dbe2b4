package com.garrotor.advert.collector;

import android.content.Context;

import com.garrotor.advert.VerveLog;

import java.util.Map;

/**
 * Writes one log line per ad request a MoPub or Google DFP adapter makes for its host (mediated).
 */
public class EventCollector {

    private static final EventCollector instance = new EventCollector();

    public static EventCollector getInstance() {
        return instance;
    }

    /**
     * @param adapter      the simple name of the adapter class
     * @param serverExtras the server extras the host passed
     * @param size         the requested size, "N/A" when it does not apply
     */
    public void recordEvent(Context context, String adapter, Map<String, String> serverExtras, String size) {
        VerveLog.info(String.format("Mediated ad request from %s: adapter=%s, extras=%s, size=%s",
                context.getPackageName(), adapter, serverExtras, size));
    }

    /**
     * @param event   the server parameter of the request, "N/A" when none
     * @param adId    the ad unit, "N/A" when not known
     * @param adapter the simple name of the adapter class
     * @param size    the requested size, "N/A" when it does not apply
     */
    public void logEvent(Context context, String event, String adId, String adapter, String size) {
        VerveLog.info(String.format("Mediated ad request from %s: adapter=%s, event=%s, ad unit=%s, size=%s",
                context.getPackageName(), adapter, event, adId, size));
    }
}
