package com.garrotor.advert.prefs;

/**
 * Marks the editor of the LAT info store, LatInfoStore.
 */
public interface LatInfoContract {
}
