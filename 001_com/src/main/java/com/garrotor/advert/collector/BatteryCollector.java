/*
 * Reports battery state for the "battery" section: charge state, level and power-save mode, each
 * replaced by "N/A" when its BatteryValues flag is off. The charge state comes from the sticky
 * battery-changed broadcast and is reduced to a short code. The level comes from AdUtils, and
 * power save comes from PowerManager.
 */
package com.garrotor.advert.collector;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.config.BatteryValues;
import com.garrotor.advert.config.BatteryConfig;
import com.garrotor.advert.internal.AdUtils;

import java.util.concurrent.locks.ReentrantLock;

class BatteryCollector extends Collector<BatteryValues> {
    /**
     * One lock shared by every instance of this collector, handed to the base class through
     * getLock.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    BatteryCollector() {
    }

    BatteryCollector(Context context, long sessionId, BatteryValues config) {
        super(context, sessionId, config);
    }

    @Override
    protected String getName() {
        return "battery";
    }

    @Override
    protected DataPayload createPayload() {
        BatteryPayload payload = new BatteryPayload(sessionId);

        payload.chargeState = config.isChargeStateEnabled() ? getChargeState(context) : "N/A";
        // The level is read even when its flag is off. A value of -1 is treated as unavailable and
        // becomes "N/A"; any other value is written as text, so 57.0 becomes "57.0".
        double level = AdUtils.getBatteryLevelDouble(context);
        payload.batteryLevel = config.isBatteryLevelEnabled() && level != -1 ? String.valueOf(level) : "N/A";
        payload.powerSave = config.isPowerSaveEnabled() ? getPowerSaveMode() : "N/A";

        return payload;
    }

    @VisibleForTesting
    String getPowerSaveMode() {
        String mode = "N/A";
        // Only Lollipop and later are queried. On older versions, or when no PowerManager is
        // returned, the result stays "N/A"; otherwise it is "1" when power save is on and "0" when
        // it is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                mode = String.valueOf(powerManager.isPowerSaveMode() ? "1" : "0");
            }
        }
        return mode;
    }

    @Override
    Class getIntervalConfigClass() {
        return BatteryConfig.class;
    }

    @Override
    Class getSectionClass() {
        return BatteryValues.class;
    }

    @Override
    String getKey() {
        return "poeqwas7892";
    }

    @Override
    protected ReentrantLock getLock() {
        return lock;
    }

    @VisibleForTesting
    String getChargeState(@NonNull Context context) {
        // Registering a null receiver subscribes to nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return getChargeStateFromIntent(batteryStatus);
    }

    @VisibleForTesting
    String getChargeStateFromIntent(Intent batteryStatus) {
        String batteryChargingState;
        int charging;

        // A null intent makes getIntExtra throw, so a missing broadcast produces "x" here.
        try {
            charging = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        } catch (Exception ex) {
            return "x";
        }

        // Codes: "cu" for USB, "ca" for AC, "cw" for wireless, and "c" for charging from any other
        // or unknown source. "u" means discharging and "f" means full. Not charging, unknown or
        // absent status all give "x".
        switch (charging) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                int power = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if (power == BatteryManager.BATTERY_PLUGGED_USB) {
                    batteryChargingState = "cu";
                } else if (power == BatteryManager.BATTERY_PLUGGED_AC) {
                    batteryChargingState = "ca";
                } else if (power == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    batteryChargingState = "cw";
                } else {
                    batteryChargingState = "c";
                }
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                batteryChargingState = "u";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryChargingState = "f";
                break;
            default:
                batteryChargingState = "x";
        }

        return batteryChargingState;
    }

    @Override
    public int getType() {
        return 2000;
    }
}
