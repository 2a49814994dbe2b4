/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.android;

/**
 * A stay at a place. The departure time is 0 while the visit is open.
 */
public class Visit {
    private final Place place;
    private final long arrivalTimeInMillis;
    private final long departureTimeInMillis;

    public Visit(Place place, long arrivalTimeInMillis, long departureTimeInMillis) {
        this.place = place;
        this.arrivalTimeInMillis = arrivalTimeInMillis;
        this.departureTimeInMillis = departureTimeInMillis;
    }

    public Place getPlace() {
        return place;
    }

    public long getArrivalTimeInMillis() {
        return arrivalTimeInMillis;
    }

    public long getDepartureTimeInMillis() {
        return departureTimeInMillis;
    }
}
