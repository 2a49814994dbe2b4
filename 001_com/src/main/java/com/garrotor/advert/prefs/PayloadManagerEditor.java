package com.garrotor.advert.prefs;

/**
 * Marks the editor of the payload manager store, PayloadManagerSettings.
 */
public interface PayloadManagerEditor {
}
