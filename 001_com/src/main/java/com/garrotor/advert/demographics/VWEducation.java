package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Display strings are both toString output and the input matched by getGenderForValue, so they
 * must stay in step.
 */
public enum VWEducation {
    /**
     * No education qualifications
     */
    NONE("None"),
    /**
     * High School level qualifications
     */
    HIGH_SCHOOL("High School"),
    /**
     * Some college level education
     */
    SOME_COLLEGE("Some College"),
    /**
     * Post secondary qualifications
     */
    POST_SECONDARY("Post Secondary"),
    /**
     * Associate degree
     */
    ASSOCIATE("Associate"),
    /**
     * Bachelors degree
     */
    BACHELORS("Bachelors"),
    /**
     * Masters degree
     */
    MASTERS("Masters"),
    /**
     * Doctorate
     */
    DOCTORATE("Doctorate"),
    /**
     * Unknown
     */
    UNKNOWN("Unknown");

    private final String value;

    VWEducation(String value)
    {
        this.value = value;
    }

    /**
     * Gets the education for the specific value
     * @param value the value
     * @return the education
     */
    public static VWEducation getGenderForValue(@Nullable String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // Exact, case-sensitive match; null or any unmatched string yields UNKNOWN rather than an
        // exception.
        for (VWEducation education : values()) {
            if (value.equals(education.value)) {
                return education;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
