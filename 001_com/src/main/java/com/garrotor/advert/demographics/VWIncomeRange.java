package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Ranges are half-open, unlike VWAgeRange: each upper bound belongs to the next range.
 */
public enum VWIncomeRange {

    /**
     * Income less than 25K
     */
    LESS_THAN_25K (0, 25 * 1000, "Less than 25K"),
    /**
     * Income between 25K and 50K
     */
    FROM_25K_TO_50K (25 * 1000, 50 * 1000, "25 to 50K"),
    /**
     * Income between 50K and 75K
     */
    FROM_50K_TO_75K (50 * 1000, 75 * 1000, "50 to 75K"),
    /**
     * Income between 75K and 100K
     */
    FROM_75K_TO_100K (75 * 1000, 100 * 1000, "75 to 100K"),
    /**
     * Income between 100K and 150K
     */
    FROM_100K_TO_150K (100 * 1000, 150 * 1000, "100 to 150K"),
    /**
     * Income between 150K and 200K
     */
    FROM_150K_TO_200K (150 * 1000, 200 * 1000, "150 to 200K"),
    /**
     * Income of 200K or over
     */
    OVER_200K (200 * 1000, Integer.MAX_VALUE, "Over 200K"),
    /**
     * We don't know!
     */
    UNKNOWN (-1, -1, "Unknown");

    private final int from;
    private final int to;
    private final String value;

    VWIncomeRange(int from, int to, String value) {
        this.from = from;
        this.to = to;
        this.value = value;
    }

    /**
     * Gets the income range for the specific income
     * @param income the income
     * @return the income range
     */
    static VWIncomeRange getRangeForIncome(int income) {
        for (VWIncomeRange range : values()) {
            // 24999 gives LESS_THAN_25K and 25000 gives FROM_25K_TO_50K. Negative incomes and
            // Integer.MAX_VALUE itself match nothing and return UNKNOWN. UNKNOWN's own -1 to -1
            // range is empty.
            if (income >= range.from && income < range.to) {
                return range;
            }
        }
        return UNKNOWN;
    }

    /**
     * Gets the income range for a specific value
     * @param value the value
     * @return the income range
     */
    public static VWIncomeRange getIncomeRangeForValue(@Nullable String value) {
        if (value == null) {
            return UNKNOWN;
        }
        // Exact, case-sensitive match on the display string; null gives UNKNOWN.
        for (VWIncomeRange range : values()) {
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
