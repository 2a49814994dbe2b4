/*
 * Holds one process-wide flag saying whether the ad SDK is active. Reads and writes go through
 * synchronized static methods, and setAdExpanded simply forwards its value to setActive.
 */
package com.garrotor.advert.internal;

/**
 * Keeps track of whether the ad SDK is active.
 */
public class AdSdkState {

    /**
     * The field is public, so code can also read or write it directly without taking the class
     * lock.
     */
    public static boolean active = false;

    /**
     * Sets sdk to active state
     *
     * @param value
     *            true if sdk should be tagged as active
     */
    public synchronized static void setActive(boolean value) {
        active = value;
    }

    public static void setAdExpanded(boolean value) {
        setActive(value);
    }

    /**
     * Check if ad sdk has been tagged as active
     *
     * @return true if ad sdk is active
     */
    public synchronized static boolean isActive() {
        return active;
    }
}
