package com.garrotor.advert;

import java.util.Map;

/**
 * GetAdsTask calls this only with a non-empty map containing "r", "adnet" or both.
 */
public interface AdTrackListener {
    /**
     * Set the ad tracking params
     *
     * @param params parameters map
     */
    void setAdTrackParams(Map<String, String> params);
}
