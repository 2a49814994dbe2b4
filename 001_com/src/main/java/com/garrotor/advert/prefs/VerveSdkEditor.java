package com.garrotor.advert.prefs;

/**
 * Marks the editor of the SDK settings store, VerveSdkSettings.
 */
public interface VerveSdkEditor {
}
