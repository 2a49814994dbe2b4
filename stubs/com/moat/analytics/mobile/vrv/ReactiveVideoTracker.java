/*
 * Stand-in for the Moat mobile app analytics SDK (com.moat.analytics.mobile.vrv): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. It measures nothing and sends
 * nothing; its trackers log what they are told.
 */
package com.moat.analytics.mobile.vrv;

import android.view.View;

import java.util.Map;

/**
 * Tracks a player that reports its own events, with the ad's duration in milliseconds.
 */
public class ReactiveVideoTracker extends MoatTracker {
    ReactiveVideoTracker(ReactiveVideoTrackerPlugin plugin) {
        super("reactive " + plugin.partnerCode);
    }

    public boolean trackVideoAd(Map<String, String> adIds, int duration, View view) {
        return startSession(adIds + ", duration " + duration, view);
    }
}
