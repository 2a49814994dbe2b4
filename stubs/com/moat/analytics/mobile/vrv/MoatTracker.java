/*
 * Stand-in for the Moat mobile app analytics SDK (com.moat.analytics.mobile.vrv): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. It measures nothing and sends
 * nothing; its trackers log what they are told.
 */
package com.moat.analytics.mobile.vrv;

import android.util.Log;
import android.view.View;

/**
 * What the video trackers share: one session from trackVideoAd to stopTracking. Events and volume
 * changes outside a session are dropped; those inside are logged in order.
 */
abstract class MoatTracker {
    static final String TAG = "Moat";

    private final String name;
    private boolean tracking;

    MoatTracker(String name) {
        this.name = name;
    }

    synchronized boolean startSession(String ad, View view) {
        tracking = view != null && MoatAnalytics.getInstance().isStarted();
        record("track " + ad + (tracking ? "" : " refused"));
        return tracking;
    }

    public synchronized void dispatchEvent(MoatAdEvent event) {
        if (tracking) {
            record(event.toString());
        }
    }

    public synchronized void setPlayerVolume(double volume) {
        if (tracking) {
            record("volume " + volume);
        }
    }

    public synchronized void stopTracking() {
        if (tracking) {
            record("stop");
            tracking = false;
        }
    }

    private void record(String event) {
        Log.d(TAG, name + ": " + event);
    }
}
