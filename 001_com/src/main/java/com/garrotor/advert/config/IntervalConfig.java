package com.garrotor.advert.config;

/**
 * This class represents a setting with an interval.
 *
 */
public abstract class IntervalConfig  extends SettingsBase {
    private long interval;

    IntervalConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        super.parse(json);
        // Read after the base settings. The default comes from getDefaultInterval, which runs
        // during construction, so it must not rely on subclass instance fields.
        interval = JsonUtils.getDurationMillis(json, "interval", getDefaultInterval());
    }

    /**
     * @return The interval (in milliseconds) for this setting.
     */
    public long getInterval() {
        return interval;
    }

    /**
     * @return The default interval for the setting
     */
    abstract long getDefaultInterval();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntervalConfig that = (IntervalConfig) o;

        return interval == that.interval;

    }

    @Override
    public int hashCode() {
        return (int) (interval ^ (interval >>> 32));
    }
}
