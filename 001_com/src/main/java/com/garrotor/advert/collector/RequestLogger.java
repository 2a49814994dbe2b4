package com.garrotor.advert.collector;

import android.content.Context;

import com.garrotor.advert.VerveLog;

/**
 * Writes one log line per ad request the SDK sends on its own (not mediated).
 */
public class RequestLogger {

    private static final RequestLogger instance = new RequestLogger();

    public static RequestLogger getInstance() {
        return instance;
    }

    /**
     * @param type    "banner" or "interstitial"
     * @param keyword the partner keyword of the request
     * @param size    the requested size, "N/A" when it does not apply
     */
    public void logAdRequest(Context context, String type, String keyword, String size) {
        VerveLog.info(String.format("Ad request from %s: type=%s, keyword=%s, size=%s",
                context.getPackageName(), type, keyword, size));
    }
}
