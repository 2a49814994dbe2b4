package com.garrotor.advert.config;

/**
 * Base of the sections whose job may run under a wake lock: the "wake_lock" flag (default off)
 * tells WakeLockManager to hold one while the section's job runs.
 */
abstract class SettingsBase extends BaseConfig {
    boolean parsed;
    private boolean wakeLockEnabled;

    SettingsBase(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        wakeLockEnabled = JsonUtils.getBoolean(json, "wake_lock", false);
    }

    public boolean isWakeLockEnabled() {
        return wakeLockEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SettingsBase that = (SettingsBase) o;

        return wakeLockEnabled == that.wakeLockEnabled;
    }

    @Override
    public int hashCode() {
        return wakeLockEnabled ? 1 : 0;
    }
}
