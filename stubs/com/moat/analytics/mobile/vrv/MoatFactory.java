/*
 * Stand-in for the Moat mobile app analytics SDK (com.moat.analytics.mobile.vrv): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. It measures nothing and sends
 * nothing; its trackers log what they are told.
 */
package com.moat.analytics.mobile.vrv;

/**
 * Makes the video trackers.
 */
public class MoatFactory {
    private MoatFactory() {
    }

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin);
    }

    public NativeVideoTracker createNativeVideoTracker(String partnerCode) {
        return new NativeVideoTracker(partnerCode);
    }
}
