package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * The display string is what toString returns and what getEthnicityForValue compares against.
 */
public enum VWEthnicity {

    /**
     * African / Black
     */
    AFRICAN("African"),
    /**
     * Asian
     */
    ASIAN("Asian"),
    /**
     * European / White
     */
    EUROPEAN("European"),
    /**
     * Hispanic
     */
    HISPANIC("Hispanic"),
    /**
     * Unknown
     */
    UNKNOWN("Unknown");

    private final String value;

    VWEthnicity(String value)
    {
        this.value = value;
    }

    /**
     * Gets the ethnicity for the specific value
     * @param value the value
     * @return the VWEthnicity
     */
    public static VWEthnicity getEthnicityForValue(@Nullable String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // Case-sensitive exact match; null and unknown text both give UNKNOWN.
        for (VWEthnicity ethnicity : values()) {
            if (value.equals(ethnicity.value)) {
                return ethnicity;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
