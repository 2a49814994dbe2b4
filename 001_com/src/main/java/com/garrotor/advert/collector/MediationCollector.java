package com.garrotor.advert.collector;

import android.content.Context;

import com.garrotor.advert.VerveLog;

/**
 * Writes one log line per ad request an AppNexus adapter makes for its host (mediated).
 */
public class MediationCollector {

    private static final MediationCollector instance = new MediationCollector();

    public static MediationCollector getInstance() {
        return instance;
    }

    /**
     * @param adapter the simple name of the adapter class
     * @param adId    the AppNexus ad id of the request
     * @param keyword the server parameter of the request
     * @param size    the requested size, "N/A" when it does not apply
     */
    public void collectRequest(Context context, String adapter, String adId, String keyword, String size) {
        VerveLog.info(String.format("Mediated ad request from %s: adapter=%s, ad id=%s, keyword=%s, size=%s",
                context.getPackageName(), adapter, adId, keyword, size));
    }
}
