/*
 * Lists marital statuses, each paired with a label that toString returns and that
 * getMaritalStatusForValue maps back to its constant. Null or unmatched text yields UNKNOWN.
 */
package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

public enum VWMaritalStatus {
    /**
     * Divorced
     */
    DIVORCED("Divorced"),
    /**
     * Married
     */
    MARRIED("Married"),
    /**
     * Never married
     */
    NEVER_MARRIED("Never Married"),
    /**
     * Separated
     */
    SEPARATED("Separated"),
    /**
     * Widowed
     */
    WIDOWED("Widowed"),
    /**
     * Unknown
     */
    UNKNOWN("Unknown");

    private final String value;

    VWMaritalStatus(String value)
    {
        this.value = value;
    }

    /**
     * Gets the VWMaritalStatus for the value
     * @param value the value
     * @return the VWMaritalStatus
     */
    public static VWMaritalStatus getMaritalStatusForValue(@Nullable String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // Checks the labels in declaration order with case-sensitive equals, so "married" or
        // "Married " does not match and falls through to UNKNOWN.
        for (VWMaritalStatus gender : values()) {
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
