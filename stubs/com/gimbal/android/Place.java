/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.android;

public class Place {
    private final String identifier;
    private final String name;

    public Place(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }
}
