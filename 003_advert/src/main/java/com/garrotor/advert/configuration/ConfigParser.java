/*
 * Reads comma-separated key=value configuration strings and turns values into booleans and
 * millisecond durations. findParam is the shared lookup. getBoolean reaches it through getString
 * with lower-casing, and getDurationMs reaches it ignoring key case before handing the raw value
 * to parseDuration. parseDuration strips out the number and scales it by the unit that
 * unitToMillis maps to milliseconds. defaultIntervalMs gives fixed per-profile intervals, and
 * every member is static with no shared state.
 */
package com.garrotor.advert.configuration;

import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.util.Locale;

/**
 * A helper class for parsing the param format key=value
 */
class ConfigParser {
    /**
     * Unit names are matched as substrings of a duration value, and each plural and singular pair
     * maps to the same multiplier in unitToMillis.
     */
    private static final String UNIT_SEC = "sec";
    private static final String UNIT_SECS = "secs";
    private static final String UNIT_MIN = "min";
    private static final String UNIT_MINS = "mins";
    private static final String UNIT_HOUR = "hour";
    private static final String UNIT_HOURS = "hours";
    private static final String UNIT_DAY = "day";
    private static final String UNIT_DAYS = "days";
    private static final String UNIT_WEEK = "week";
    private static final String UNIT_WEEKS = "weeks";
    private static final String UNIT_MONTH = "month";
    private static final String UNIT_MONTHS = "months";

    /**
     * Only the exact value "1" counts as true, so "true" or "yes" give false. A missing key or
     * empty params gives defVal, and because params are lower-cased, key must be lower case to
     * match.
     */
    public static boolean getBoolean(String params, String key, boolean defVal) {
        final String trueValue = "1";
        String value = getLowerCaseParam(params, key);
        if (!TextUtils.isEmpty(value)) {
            return trueValue.equals(value);
        }
        return defVal;
    }

    private static String getString(String params, String key, boolean lowerCase) {
        return findParam(params, key, lowerCase, false);
    }

    /**
     * Returns the value of the first entry whose name matches key, or null when params is empty or
     * nothing matches. With lowerCase, the whole string, values included, is lower-cased but key
     * is not, so key must already be lower case unless ignoreCase is set.
     */
    static String findParam(String params, String key, boolean lowerCase, boolean ignoreCase) {
        if (TextUtils.isEmpty(params)) {
            return null;
        }
        String paramsStr = params;
        if (lowerCase) {
            paramsStr = params.toLowerCase(Locale.getDefault());
        }
        String[] split = paramsStr.split("\\s*,\\s*"); //remove surrounding whitespace and split params
        if (split.length > 0) {
            for (String s : split) {
                String[] split1 = s.split("\\s*=\\s*"); //remove surrounding whitespace and split key-val
                // Entries without exactly one '=' are skipped: "a=b=c" splits into three parts,
                // and "a=" into one because split drops the trailing empty string.
                if (split1.length == 2) { // key-val
                    String name = split1[0];
                    String value = split1[1];
                    if (ignoreCase) {
                        if (key.equalsIgnoreCase(name)) {
                            return value;
                        }
                    } else if (key.equals(name)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    private static String getLowerCaseParam(String params, String key) {
        return getString(params, key, true);
    }

    /**
     * Default interval of passive collect services
     *
     * @param profile - name of the profile of passive collect service
     * @return - millis
     */
    public static int defaultIntervalMs(String profile) {
        // An unlisted or null profile falls through to -1. 24 * 60 * 60 * 1000 is 86,400,000 ms,
        // one day.
        if ("gimbal_config".equals(profile)) {
            return 60 * 60 * 1000;
        } else if ("location_config".equals(profile)) {
            return 10 * 60 * 1000;
        } else if ("battery_config".equals(profile)) {
            return 60 * 60 * 1000;
        } else if ("device_config".equals(profile)) {
            return 24 * 60 * 60 * 1000;
        } else if ("settings_config".equals(profile)) {
            return 24 * 60 * 60 * 1000;
        } else if ("heading_config".equals(profile)) {
            return 10 * 60 * 1000;
        } else if ("processes_config".equals(profile)) {
            return 60 * 60 * 1000;
        }
        return -1;

    }

    /**
     * A value that is not a valid long, such as "1.5" left by parseDuration, is logged and
     * replaced with defVal.
     */
    private static long parseLongOrDefault(String number, long defVal) {
        long l = defVal;
        if (!TextUtils.isEmpty(number)) {
            try {
                l = Long.parseLong(number);
            } catch (NumberFormatException e) {
                Logger.logDebug(String.format("Cannot convert to Long: %s, message: %s", number, e.getMessage()));
            }
        }
        return l;
    }

    public static long getDurationMs(String params, String key, long defVal) {
        String str = findParam(params, key, false, true);
        return parseDuration(str, defVal);
    }

    private static long unitToMillis(String unit) {
        switch (unit) {
            case UNIT_SECS:
            case UNIT_SEC:
                return 1000; // 1 sec
            case UNIT_MINS:
            case UNIT_MIN:
                return 60 * 1000; // 1 min
            case UNIT_HOURS:
            case UNIT_HOUR:
                return 60 * 60 * 1000; // 1 hour
            case UNIT_DAYS:
            case UNIT_DAY:
                return 24 * 60 * 60 * 1000; // 1 day
            case UNIT_WEEKS:
            case UNIT_WEEK:
                return 7 * 24 * 60 * 60 * 1000; // 1 week
            case UNIT_MONTHS:
            case UNIT_MONTH:
                // The 30L literal makes the month product a long. 30 * 86,400,000 is
                // 2,592,000,000, which exceeds Integer.MAX_VALUE and would overflow in int
                // arithmetic, while the week value of 604,800,000 still fits in an int.
                return 30L * 24 * 60 * 60 * 1000; // 1 month
        }
        return 60 * 1000; //1 min
    }

    /**
     * @param str    duration as a number with an optional unit, minutes if no unit is given
     * @param defVal in millis
     * @return millis
     */
    public static long parseDuration(String str, long defVal) {
        if (TextUtils.isEmpty(str)) {
            return defVal;
        }
        // Plurals are listed before their singulars and the first unit contained in str wins; both
        // spellings give the same multiplier.
        final String[] units = {UNIT_SECS, UNIT_SEC, UNIT_MINS, UNIT_MIN, UNIT_HOURS, UNIT_HOUR, UNIT_DAYS, UNIT_DAY, UNIT_WEEKS, UNIT_WEEK, UNIT_MONTHS, UNIT_MONTH};
        for (String unit : units) {
            if (str.contains(unit)) {
                // Every character except digits and dots is removed, so a sign is dropped and
                // "-5min" reads as 5 minutes. "1.5hours" keeps its dot, fails Long parsing and
                // yields defVal.
                String number = str.replaceAll("[^\\d.]", ""); // 60min --> 60
                long value = parseLongOrDefault(number, -1);
                return value < 0 ? defVal : value * unitToMillis(unit);
            }
        }
        // Example: "90" has no unit and gives 90 * 60,000 = 5,400,000 ms, while "2hours" above
        // gives 2 * 3,600,000 = 7,200,000 ms.
        String number = str.replaceAll("[^\\d.]", ""); //no units in str
        long value = parseLongOrDefault(number, -1);
        return value < 0 ? defVal : value * 60 * 1000;
    }

}
