/*
 * Stand-in for the Moat mobile app analytics SDK (com.moat.analytics.mobile.vrv): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. It measures nothing and sends
 * nothing; its trackers log what they are told.
 */
package com.moat.analytics.mobile.vrv;

/**
 * One player event at a playhead position in milliseconds.
 */
public class MoatAdEvent {
    public static final Double VOLUME_MUTED = 0.0;
    public static final Double VOLUME_UNMUTED = 1.0;

    private final MoatAdEventType eventType;
    private final int adPlayhead;

    public MoatAdEvent(MoatAdEventType eventType, int adPlayhead) {
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
    }

    @Override
    public String toString() {
        return eventType + "@" + adPlayhead;
    }
}
