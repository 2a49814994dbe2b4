package com.garrotor.advert.prefs;

/**
 * Marks the editor of the demographics store, DemographicsSettings.
 */
public interface DemographicsEditor {
}
