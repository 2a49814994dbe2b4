/*
 * Records the fields of a location as encoded values. Each value goes under a key that
 * LocationProxySettings.buildPrefixedKey derives from a base name and the caller's proxy flag.
 * Every setter returns this so calls can be chained, and clearLocation removes the keys built with
 * the flag set to true.
 */
package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor impl of the location schema
 */
public class LocationEditor extends DelegatingSettingsEditor implements LocationContract {

    LocationEditor(@NonNull SettingsEditor delegate) {
        super(delegate);
    }

    /**
     * The stored key is whatever buildPrefixedKey returns for this flag, so a reader must build
     * the key with the same flag to find the value.
     */
    public LocationEditor setProvider(String provider, boolean locationProxyEnabled) {
        putString(LocationProxySettings.buildPrefixedKey("LocProvider", locationProxyEnabled),
                provider, true);
        return this;
    }

    /**
     * Latitude and longitude are taken as strings and stored exactly as given, so their number
     * format is up to the caller.
     */
    public LocationEditor setLatitude(String latitude, boolean locationProxyEnabled) {
        putString(LocationProxySettings.buildPrefixedKey("locLat", locationProxyEnabled),
                latitude, true);
        return this;
    }

    public LocationEditor setLongitude(String longitude, boolean locationProxyEnabled) {
        putString(LocationProxySettings.buildPrefixedKey("locLong", locationProxyEnabled),
                longitude, true);
        return this;
    }

    /**
     * Accuracy, vertical accuracy, speed and bearing go through putFloat with encoding on; only
     * the base name differs between them.
     */
    public LocationEditor setAccuracy(float accuracy, boolean locationProxyEnabled) {
        putFloat(LocationProxySettings.buildPrefixedKey("locAccuracy", locationProxyEnabled),
                accuracy, true);
        return this;
    }

    public LocationEditor setVerticalAccuracy(float verticalAccuracy, boolean locationProxyEnabled) {
        putFloat(LocationProxySettings.buildPrefixedKey("locVerticalAccuracy", locationProxyEnabled),
                verticalAccuracy, true);
        return this;
    }

    public LocationEditor setTime(long time, boolean locationProxyEnabled) {
        putLong(LocationProxySettings.buildPrefixedKey("locTime", locationProxyEnabled),
                time, true);
        return this;
    }

    public LocationEditor setSpeed(float speed, boolean locationProxyEnabled) {
        putFloat(LocationProxySettings.buildPrefixedKey("locSpeed", locationProxyEnabled),
                speed, true);
        return this;
    }

    public LocationEditor setBearing(float bearing, boolean locationProxyEnabled) {
        putFloat(LocationProxySettings.buildPrefixedKey("locBearing", locationProxyEnabled),
                bearing, true);
        return this;
    }

    /**
     * Altitude is taken as a long, so any fractional part must be dropped by the caller before
     * this call.
     */
    public LocationEditor setAltitude(long altitude, boolean locationProxyEnabled) {
        putLong(LocationProxySettings.buildPrefixedKey("locAltitude", locationProxyEnabled),
                altitude, true);
        return this;
    }

    /**
     * Removes, through remove, the flag-true keys for provider, latitude, longitude, accuracy,
     * time, speed, bearing and altitude. Each key is rebuilt with buildPrefixedKey exactly as the
     * setters build it.
     */
    public LocationEditor clearLocation() {
        remove(LocationProxySettings.buildPrefixedKey("LocProvider", true));
        remove(LocationProxySettings.buildPrefixedKey("locLat", true));
        remove(LocationProxySettings.buildPrefixedKey("locLong", true));
        remove(LocationProxySettings.buildPrefixedKey("locAccuracy", true));
        remove(LocationProxySettings.buildPrefixedKey("locTime", true));
        remove(LocationProxySettings.buildPrefixedKey("locSpeed", true));
        remove(LocationProxySettings.buildPrefixedKey("locBearing", true));
        remove(LocationProxySettings.buildPrefixedKey("locAltitude", true));
        return this;
    }


}
