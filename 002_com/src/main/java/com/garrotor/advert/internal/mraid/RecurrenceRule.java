package com.garrotor.advert.internal.mraid;

import android.util.SparseBooleanArray;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.JsonFields;
import com.garrotor.advert.internal.MissingPropertyException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a recurrence parsed from JSON and renders it as an iCal RRULE value. Which lists are
 * filled depends on the frequency: weekdays for weekly, month days for monthly, year days and
 * months for yearly.
 */
public class RecurrenceRule {

    private static final String[] frequencyValues = {"daily", "weekly", "monthly", "yearly"};

    private String frequency;
    private int interval;
    private List<String> weekDays;
    private List<String> monthDays;
    private List<String> yearDays;
    private List<String> monthsOfYear;

    /**
     * Parses the given JSON string
     * @param jsonRule A JSON object describing the recurrence rule
     * @throws JSONException Error while parsing the JSON data
     * @throws MissingPropertyException One of the properties is missing
     */
    public void parseJson(String jsonRule) throws JSONException, MissingPropertyException {
        parseJson(new JSONObject(jsonRule));
    }

    /**
     * Parses the given JSON object
     * @param json A JSON object describing the recurrence rule
     * @throws JSONException Error while parsing the JSON data
     * @throws MissingPropertyException One of the properties is missing
     * @throws IllegalArgumentException One of the properties contains an invalid value
     */
    public void parseJson(JSONObject json) throws JSONException, MissingPropertyException, IllegalArgumentException {
        // A missing frequency leaves the rule empty, and toRrule then returns an empty string.
        frequency = JsonFields.getStringOrDefault(json, "frequency", "");
        if (frequency.length() > 0) {
            if (!AdUtils.contains(frequency, frequencyValues)) {
                // Cleared before throwing so a later toRrule on this object yields an empty
                // string.
                frequency = "";
                throw new IllegalArgumentException("Frequency value is invalid");
            }
            int[] parsed;
            try {
                // -1 marks an absent interval. A non-integer value is rethrown as
                // IllegalArgumentException, which CalendarEvent does not catch, so it fails the
                // whole event instead of dropping the recurrence.
                interval = JsonFields.getIntOrDefault(json, "interval", -1);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid interval value");
            }
            if (frequency.equals("weekly")) {
                parsed = JsonFields.getIntArray(json, "daysInWeek");
                if (parsed.length > 0) {
                    weekDays = toDayNames(parsed);
                }
            } else if (frequency.equals("monthly")) {
                parsed = JsonFields.getIntArray(json, "daysInMonth");
                if (parsed.length > 0) {
                    // Zero is rejected; negative days are accepted within the same range.
                    monthDays = toNumberStrings(parsed, -31, 31, false);
                }
            } else if (frequency.equals("yearly")) {
                parsed = JsonFields.getIntArray(json, "daysInYear");
                if (parsed.length > 0) {
                    yearDays = toNumberStrings(parsed, -366, 366, false);
                }
                parsed = JsonFields.getIntArray(json, "monthsInYear");
                if (parsed.length > 0) {
                    monthsOfYear = toNumberStrings(parsed, 1, 12, false);
                }
            }
        }
    }

    /**
     * Converts the given integers into strings, skipping duplicates and checking the specified range
     * @param values The integers to be converted
     * @param minValue The minimum value (inclusive)
     * @param maxValue The maximum value (inclusive)
     * @param allowZero Specifies if zero is a valid value
     * @return A list of the integers converted to strings
     * @throws IllegalArgumentException One of the integers is out of the range
     */
    private List<String> toNumberStrings(int[] values, int minValue, int maxValue, boolean allowZero) {
        // Duplicates are dropped keeping first-seen order, and one bad value rejects the whole
        // list. Example: [5, -1, 5] with range -31..31 gives ["5", "-1"], while [0] throws because
        // zero is not allowed.
        List<String> strValues = new ArrayList<String>();
        SparseBooleanArray both = new SparseBooleanArray();
        for (int value : values) {
            if ((value >= minValue) && (value <= maxValue) && (allowZero || (value!=0))) {
                if (!both.get(value)) {
                    strValues.add(String.valueOf(value));
                    both.put(value, true);
                }
            } else {
                throw new IllegalArgumentException("Invalid value: " + value);
            }
        }
        return strValues;
    }

    /**
     * Converts integral week indices into a list of two letter week names
     * @param values Integer values between zero and six
     * @return List of two letter day names
     */
    private List<String> toDayNames(int[] values) throws IllegalArgumentException {
        // Index 0 is Sunday. Example: [1, 3, 1] gives ["MO", "WE"], and 7 or -1 throws.
        String[] dayNames = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        List<String> result = new ArrayList<String>();
        SparseBooleanArray both = new SparseBooleanArray();
        for (int value : values) {
            if ((value < 0) || (value >= dayNames.length)) {
                throw new IllegalArgumentException("Invalid day number: " + value);
            }
            if (!both.get(value)) {
                result.add(dayNames[value]);
                both.put(value, true);
            }
        }
        return result;
    }

    /**
     * Returns a RRULE for this rule in valid iCal format
     * @return The created RRULE or an empty string if we don't have enough data
     */
    public String toRrule() {
        // Precondition: parseJson has run, since frequency is only set there.
        if (frequency.length() == 0) {
            return "";
        }
        // Each part ends with a semicolon. Example: weekly with interval 2 and days [1, 3] gives
        // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;".
        StringBuilder builder = new StringBuilder();
        if (frequency.equals("daily")) {
            builder.append("FREQ=DAILY;");
            appendInterval(builder);
        } else if (frequency.equals("weekly")) {
            builder.append("FREQ=WEEKLY;");
            appendInterval(builder);
            String daysInWeek = buildRulePart("BYDAY", weekDays);
            if (daysInWeek != null) {
                builder.append(daysInWeek);
            }
        } else if (frequency.equals("monthly")) {
            builder.append("FREQ=MONTHLY;");
            appendInterval(builder);
            String daysInMonth = buildRulePart("BYMONTHDAY", monthDays);
            if (daysInMonth != null) {
                builder.append(daysInMonth);
            }
        } else if (frequency.equals("yearly")) {
            builder.append("FREQ=YEARLY;");
            appendInterval(builder);
            String daysInYear = buildRulePart("BYYEARDAY", yearDays);
            if (daysInYear != null) {
                builder.append(daysInYear);
            }
            String monthsInYear = buildRulePart("BYMONTH", monthsOfYear);
            if (monthsInYear != null) {
                builder.append(monthsInYear);
            }
        }
        AdLog.debug("MRAID CalendarEvent RRULE: " + builder.toString());
        return builder.toString();
    }

    /**
     * Builds the given RRULE part
     * @param property The name of the property
     * @param values The values
     * @return The given RRULE component
     */
    private String buildRulePart(String property, List<String> values) {
        // Null tells the caller to omit the part entirely rather than write an empty list.
        if ((values == null) || (values.size()==0)) {
            return null;
        }
        // Example: ("BYMONTH", ["1", "6"]) gives "BYMONTH=1,6;".
        StringBuilder b = new StringBuilder();
        b.append(property);
        b.append("=");
        int count = values.size();
        int i = 0;
        for (String value : values) {
            b.append(value);
            if (i < count - 1) {
                b.append(",");
            }
            i++;
        }
        b.append(";");
        return b.toString();
    }

    /**
     * Appends the interval value to the RRULE line
     * @param builder the string builder for the RRULE line
     */
    private void appendInterval(StringBuilder builder) {
        // Only the -1 sentinel from parseJson is skipped; zero and above are written.
        if (interval > -1) {
            builder.append("INTERVAL=" + interval + ";");
        }
    }
}
