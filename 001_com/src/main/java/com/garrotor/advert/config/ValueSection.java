package com.garrotor.advert.config;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A section of values that an include/exclude list switches on and off, e.g. the "settings"
 * section of the supplemental data with its values "settings_timezone", "settings_language", ...
 * A list entry names a value, a whole section or "all"; a missing include list includes
 * everything. A section made without lists has every value off.
 */
public abstract class ValueSection {
    private final boolean filtered;
    private final List<String> include;
    private final List<String> exclude;

    ValueSection() {
        this(false, null, null);
    }

    ValueSection(List<String> include, List<String> exclude) {
        this(true, include, exclude);
    }

    private ValueSection(boolean filtered, List<String> include, List<String> exclude) {
        this.filtered = filtered;
        this.include = include;
        this.exclude = exclude;
        loadValues();
    }

    abstract String getSectionName();

    /**
     * Reads the section's values through isEnabled(String); runs at the end of construction.
     */
    abstract void loadValues();

    /**
     * @return true if the section is on: included as a whole or with one of its values, and not
     * excluded as a whole
     */
    public boolean isEnabled() {
        String section = getSectionName();
        if (!filtered || listed(exclude, section)) {
            return false;
        }
        if (include == null || listed(include, section)) {
            return true;
        }
        for (String name : include) {
            if (name != null && name.startsWith(section + "_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the value is on: its section is on, the value is not excluded and it is
     * included by name or with its whole section
     */
    boolean isEnabled(@NonNull String key) {
        return isEnabled() && !listed(exclude, key)
                && (include == null || listed(include, getSectionName()) || listed(include, key));
    }

    private static boolean listed(List<String> list, String name) {
        return list != null && (list.contains(name) || list.contains("all"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValueSection that = (ValueSection) o;

        if (filtered != that.filtered) return false;
        if (include != null ? !include.equals(that.include) : that.include != null) return false;
        return exclude != null ? exclude.equals(that.exclude) : that.exclude == null;
    }

    @Override
    public int hashCode() {
        int result = filtered ? 1 : 0;
        result = 31 * result + (include != null ? include.hashCode() : 0);
        result = 31 * result + (exclude != null ? exclude.hashCode() : 0);
        return result;
    }
}
