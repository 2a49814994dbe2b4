/*
 * Stand-in for the Moat mobile app analytics SDK (com.moat.analytics.mobile.vrv): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. It measures nothing and sends
 * nothing; its trackers log what they are told.
 */
package com.moat.analytics.mobile.vrv;

import android.media.MediaPlayer;
import android.view.View;

import java.util.Map;

/**
 * Tracks an android.media.MediaPlayer that plays into the given view.
 */
public class NativeVideoTracker extends MoatTracker {
    NativeVideoTracker(String partnerCode) {
        super("native " + partnerCode);
    }

    public boolean trackVideoAd(Map<String, String> adIds, MediaPlayer player, View view) {
        return startSession(String.valueOf(adIds), player != null ? view : null);
    }
}
