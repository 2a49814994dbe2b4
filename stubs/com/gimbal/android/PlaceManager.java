/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.android;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Place and beacon monitoring. While monitoring, each event a run reports is handed to every
 * listener added, in the order they were added; outside monitoring events are dropped.
 */
public final class PlaceManager {
    private static final PlaceManager INSTANCE = new PlaceManager();

    private final List<PlaceEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean monitoring;

    public static PlaceManager getInstance() {
        return INSTANCE;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    /**
     * Does nothing until an API key is set.
     */
    public void startMonitoring() {
        if (Gimbal.isStarted()) {
            monitoring = true;
        }
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    public void addListener(PlaceEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlaceEventListener listener) {
        listeners.remove(listener);
    }

    public void reportVisitStart(Visit visit) {
        if (monitoring) {
            for (PlaceEventListener listener : listeners) {
                listener.onVisitStart(visit);
            }
        }
    }

    public void reportVisitEnd(Visit visit) {
        if (monitoring) {
            for (PlaceEventListener listener : listeners) {
                listener.onVisitEnd(visit);
            }
        }
    }

    public void reportBeaconSighting(BeaconSighting sighting, List<Visit> visits) {
        if (monitoring) {
            for (PlaceEventListener listener : listeners) {
                listener.onBeaconSighting(sighting, new ArrayList<>(visits));
            }
        }
    }
}
