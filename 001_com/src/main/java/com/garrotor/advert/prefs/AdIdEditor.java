package com.garrotor.advert.prefs;

/**
 * Marks the editor of the ad id store, AdIdSettings.
 */
public interface AdIdEditor {
}
