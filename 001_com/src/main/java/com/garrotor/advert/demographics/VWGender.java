package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * toString output and getGenderForValue input are the same strings, so a value round-trips.
 */
public enum VWGender {
    /**
     * Female
     */
    FEMALE("Female"),
    /**
     * Male
     */
    MALE("Male"),
    /**
     * Other
     */
    OTHER("Other"),
    /**
     * Unknown
     */
    UNKNOWN("Unknown");

    public static final String AD_CELL_KEY = "gender";
    private final String value;

    VWGender(String value)
    {
        this.value = value;
    }

    /**
     * Gets the gender for the specific value
     * @param value the value
     * @return the Gender
     */
    public static VWGender getGenderForValue(@Nullable String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // Case-sensitive; null or unmatched text gives UNKNOWN.
        for (VWGender gender : values()) {
            if (value.equals(gender.value)) {
                return gender;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
