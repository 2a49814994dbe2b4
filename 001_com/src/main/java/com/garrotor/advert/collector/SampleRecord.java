package com.garrotor.advert.collector;

import java.util.Locale;

/**
 * Signal strength sample record.
 */
public class SampleRecord {

    private String networkType = "N/A";
    private String carrier = "N/A";
    private int signalLevel = -1;
    private int signalMax;
    private long timestamp;
    private int battery;
    private String memory = "N/A";
    private String latitude = "N/A";
    private String longitude = "N/A";

    private String deviceId = "N/A";

    public String getSignal() {
        if (signalLevel < 0) {
            return "N/A";
        } else {
            return String.format(Locale.ENGLISH, "%d/%d", signalLevel, signalMax);
        }
    }

    public void setSignal(String signal) {
        if (signal != null && !signal.equals("N/A")) {
            String[] signalSplitted = signal.split("/");
            if (signalSplitted.length == 2) {
                this.signalLevel = Integer.parseInt(signalSplitted[0]);
                this.signalMax = Integer.parseInt(signalSplitted[1]);
            }
        }
    }

    void setSignalLevels(int signalLevel, int signalMax){
        this.signalLevel = signalLevel;
        this.signalMax = signalMax;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(float memory) {
        this.memory = String.format(Locale.ENGLISH, "%f MB", memory);
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
