package com.garrotor.advert.prefs;

/**
 * Marks the editor of the location proxy store, LocationProxySettings.
 */
public interface LocationContract {
}
