package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Each display string is both what toString returns and what getAgeRangeForValue matches, so
 * changing one stops stored values from parsing back.
 */
public enum VWAgeRange {
    /**
     * Under 13
     */
    UNDER_13 (0, 12, "Under 13"),
    /**
     * Between 13 to 17
     */
    FROM_13_TO_17(13, 17,"13 to 17"),
    /**
     * Between 18 to 24
     */
    FROM_18_TO_24 (18, 24,"18 to 24"),
    /**
     * Between 25 to 34
     */
    FROM_25_TO_34 (25, 34,"25 to 34"),
    /**
     * Between 35 to 44
     */
    FROM_35_TO_44 (35, 44,"35 to 44"),
    /**
     * Between 45 to 54
     */
    FROM_45_TO_54 (45, 54,"45 to 54"),
    /**
     * Between 55 to 64
     */
    FROM_55_TO_64 (55, 64,"55 to 64"),
    /**
     * 65 and over
     */
    FROM_65_AND_OVER (65, Integer.MAX_VALUE,"65 and Over"),
    /**
     * We don't know!
     */
    UNKNOWN (-1, -1,"Unknown");

    private final int from;
    private final int to;
    private final String value;

    VWAgeRange(int from, int to, String value)
    {
        this.from = from;
        this.to = to;
        this.value = value;
    }

    /**
     * Gets the age range for a specific age
     * @param age the age
     * @return the range
     */
    static VWAgeRange getRangeForAge(int age) {
        // Bounds are inclusive at both ends and checked in declaration order: 12 gives UNDER_13,
        // 13 gives FROM_13_TO_17. Negative ages and anything unmatched end at UNKNOWN.
        for (VWAgeRange range : values()) {
            if (age >= range.from && age <= range.to) {
                return range;
            }
        }
        return UNKNOWN;
    }

    /**
     * Gets the age range for a specific value
     * @param value the value
     * @return the age range
     */
    public static VWAgeRange getAgeRangeForValue(@Nullable String value) {
        if (value == null) {
            return UNKNOWN;
        }
        for (VWAgeRange range : values()) {
            // Exact, case-sensitive match; null or unknown text gives UNKNOWN.
            if (value.equals(range.value)) {
                return range;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
