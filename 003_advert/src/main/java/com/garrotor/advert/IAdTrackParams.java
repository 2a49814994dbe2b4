/*
 * Declares a get/set pair for a string-to-string map of ad tracking parameters, which AdResponse
 * implements by storing and returning the given map.
 */
package com.garrotor.advert;

import java.util.Map;

public interface IAdTrackParams {
    void setAdTrackParams(Map<String, String> params);
    Map<String, String> getAdTrackParams();
}
