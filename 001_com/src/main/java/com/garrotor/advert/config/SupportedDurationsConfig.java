/*
 * Turns the supported_durations string list, defaulting to 15 and 30, into integers, keeping only
 * the entries that parse.
 */
package com.garrotor.advert.config;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the configuration for supported durations
 */
public class SupportedDurationsConfig extends BaseConfig {

    private static final String[] DEFAULT_DURATIONS = new String[] { "15", "30" };

    private List<Integer> durations;

    SupportedDurationsConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        List<String> list = JsonUtils.getStringList(json, "supported_durations",
                false, DEFAULT_DURATIONS);

        // A null or empty list leaves durations null, whereas a list whose entries all fail to
        // parse leaves an empty list, so getDurations can return either.
        if(list != null && !list.isEmpty()) {
            durations = new ArrayList<>();
            for(String s: list) {
                int duration = JsonUtils.parseIntOrDefault(s, -1);
                // -1 doubles as the parse-failure marker, so a literal -1 entry is dropped too.
                // For example, 15, x and 30 give 15 and 30.
                if(duration != -1) {
                    durations.add(duration);
                }
            }
        }

    }

    public List<Integer> getDurations() {
        return durations;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        SupportedDurationsConfig that = (SupportedDurationsConfig) obj;

        return durations != null ? durations.equals(that.durations) : that.durations == null;

    }

    @Override
    public int hashCode() {
        return durations != null ? durations.hashCode() : 0;
    }
}
