package com.garrotor.advert.collector;

/**
 * The device's advertising info: the advertising id, where it comes from ("g" for Google Play
 * services) and whether the user limits ad tracking. An empty instance has no id.
 */
public class DeviceInfo {

    public String advertisingId = "";
    public boolean limitAdTracking;
    public String provider = "";

    /**
     * True when the user limits ad tracking: the data jobs run then mark their payload type so.
     */
    public boolean hasAd;

    /**
     * The id, its source and the LAT flag: equal texts mean the same advertising info.
     */
    @Override
    public String toString() {
        return provider + ":" + advertisingId + ":" + limitAdTracking;
    }

    public DeviceInfo copy() {
        DeviceInfo copy = new DeviceInfo();
        copy.advertisingId = advertisingId;
        copy.limitAdTracking = limitAdTracking;
        copy.provider = provider;
        copy.hasAd = hasAd;
        return copy;
    }
}
