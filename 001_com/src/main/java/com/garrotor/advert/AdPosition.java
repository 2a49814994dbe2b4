package com.garrotor.advert;

/**
 * Where the ad is placed in the host's layout; sent to the ad server as "pos". The ordinals are
 * stored (parcels, mediation extras), so the order must not change.
 */
public enum AdPosition {
    UNKNOWN(""),
    TOP("top"),
    BOTTOM("bottom"),
    INLINE("inline"),
    LISTING("listing");

    private final String name;

    AdPosition(String name) {
        this.name = name;
    }

    /**
     * @return the value sent as "pos", empty for UNKNOWN
     */
    public String getName() {
        return name;
    }
}
