/*
 * Stand-in for the Moat mobile app analytics SDK (com.moat.analytics.mobile.vrv): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. It measures nothing and sends
 * nothing; its trackers log what they are told.
 */
package com.moat.analytics.mobile.vrv;

/**
 * Names the partner a custom (reactive) video tracker reports for.
 */
public class ReactiveVideoTrackerPlugin {
    final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
