/*
 * Reads typed values out of JSON configuration text and records validation problems without
 * throwing. Each getter reparses the text with parseJson, finds the key by findStringKey or
 * findArrayKey, then converts the string with parseBoolean, parseLongOrDefault, getNumber or
 * parseQuantity, falling back to the caller's default when parsing, lookup or conversion fails.
 * parseQuantity scales unit-suffixed numbers through getUnitMultiplier. The reporting methods work
 * on a parsed object or on raw text and append readable messages to the names, extras or
 * listsByKey collections of the given ConfigLists.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonUtils {
	@VisibleForTesting
	static boolean parseBoolean(@Nullable String value, boolean defaultValue) {
		if (TextUtils.isEmpty(value)) {
			return defaultValue;
		}
		value = value.trim().toLowerCase(Locale.getDefault());
		char c = value.charAt(0);
		int length = value.length();
		if (length > 1) {
			// skip past +/- and 0s after
			if (c == '+' || c == '-') {
				for (int cursor = 1; cursor < length; cursor++) {
					c = value.charAt(cursor);
					if (c != '0') {
						break;
					}
				}
			}
		}
		return c == 'y' || c == 't' || (c != '0' && Character.isDigit(c));
	}

	static boolean getBoolean(final String json, @NonNull String keyName, boolean defaultValue) {
		// No lowercasing is asked of getString here because parseBoolean lowercases on its own.
		return parseBoolean(getString(json, keyName, false, null), defaultValue);
	}

	@Nullable
	public static String getString(final String json, @NonNull String keyName, boolean language, String defaultValue) {
		String value = defaultValue;
		JSONObject jsonObject = parseJson(json);
		if (jsonObject != null) {
			value = findStringKey(jsonObject, keyName, defaultValue);
			if (!TextUtils.isEmpty(value)) {
				value = value.trim();
				if (language) {
					value = value.toLowerCase(Locale.getDefault());
				}
			}
		}
		return value;
	}

	@Nullable
	static List<String> getStringList(@Nullable String json, @NonNull String objectName, boolean language, String... defaults) {
		List<String> list = null;
		if (json == null) {
			return Arrays.asList(defaults);
		}
		JSONObject jsonObject = parseJson(json);
		if (jsonObject != null) {
			JSONArray parentString = findArrayKey(jsonObject, objectName);
			if (parentString != null && parentString.length() > 0) {
				list = new ArrayList<>();
				for (int cursor = 0, n = parentString.length(); cursor < n; cursor++) {
					try {
						// A non-string element throws ClassCastException and is skipped, so it
						// neither ends the loop nor brings in the defaults.
						String value = (String) parentString.get(cursor);
						if (!TextUtils.isEmpty(value)) {
							value = value.trim();
							if (language) {
								value = value.toLowerCase(Locale.getDefault());
							}
							list.add((value));
						}
					} catch (JSONException | ClassCastException e) {
						// do nothing
					}
				}
				return list;
			}
			if (defaults != null && defaults.length > 0) {
				return Arrays.asList(defaults);
			}
		} else {
			if (defaults != null && defaults.length > 0) {
				return Arrays.asList(defaults);
			}
		}
		return list;
	}

	/**
	 * min becomes parseQuantity's fallback value and max its scaling factor for unitless numbers.
	 */
	private static long getDurationInRange(final String json, @NonNull String keyName, long min, long max) {
		String value = getString(json, keyName, false, null);
		return parseQuantity(value, min, max);
	}

	private static String findStringKey(@NonNull JSONObject jsonObject, @NonNull String keyName, String defaultValue) {
		// The first pass accepts only an exact key, the second any case variant, so an exact match
		// always wins over a differently cased one.
		for (int loop = 0; loop < 2; loop++) {
			final boolean matchCase = loop > 0;
			Iterator keys = jsonObject.keys();
			while (keys.hasNext()) {
				String jsonKey = (String) keys.next();
				if (!matchCase && jsonKey.equals(keyName) || matchCase && jsonKey.equalsIgnoreCase(keyName)) {
					try {
						Object object = jsonObject.get(jsonKey);
						// If the value is not a string the cast fails, the exception is swallowed
						// and the search continues with later keys and the second pass.
						return (String) object;
					} catch (Exception e) {
						// do nothing
					}
				}
			}
		}
		return defaultValue;
	}

	private static JSONArray findArrayKey(@NonNull JSONObject jsonObject, @NonNull String keyName) {
		for (int loop = 0; loop < 2; loop++) {
			final boolean matchCase = loop > 0;
			Iterator keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (!matchCase && key.equals(keyName) || matchCase && key.equalsIgnoreCase(keyName)) {
					try {
						return (JSONArray) jsonObject.get(key);
					} catch (Exception e) {
						//do nothing
					}
				}
			}
		}
		return null;
	}

	private static long parseLongOrDefault(String value, long defaultValue) {
		long longValue = defaultValue;
		try {
			longValue = Long.parseLong(value);
		} catch (NumberFormatException e) {
			longValue = defaultValue;
		}
		return longValue;
	}

	static long parseLongOrDefault(final String json, @NonNull String keyName, long defaultValue) {
		return parseLongOrDefault(getString(json, keyName, false, null), defaultValue);
	}

	/**
	 * The product is not range-checked, so it wraps as Java long arithmetic does; any decimal
	 * point makes parseLong fail and return the default.
	 */
	private static long parseScaledLong(String value, long defaultValue, long factor) {
		long longValue = defaultValue;
		try {
			longValue = Long.parseLong(value) * factor;
		} catch (NumberFormatException e) {
			longValue = defaultValue;
		}
		return longValue;
	}

	static int parseIntOrDefault(String value, int defaultValue) {
		int intValue = defaultValue;
		if (!TextUtils.isEmpty(value)) {
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				intValue = defaultValue;
			}
		}
		return intValue;
	}

	static long getDurationMillis(final String json, @NonNull String keyName, long defaultValue) {
		// A plain number with no unit is read as minutes here, since 60000 is the factor.
		return getDurationInRange(json, keyName, defaultValue, 60 * 1000);
	}

	static long getDuration(final String json, @NonNull String objectName, long defaultValue, long min) {
		String durationString = getString(json, objectName, false, null);
		return parseQuantity(durationString, defaultValue, min);
	}

	static long getNumber(final String json, @NonNull String objectName, long defaultValue) {
		String numberString = getString(json, objectName, false, null);
		boolean negative = false;
		if (numberString != null) {
			negative = numberString.trim().startsWith("-");
			// Trace: "-1,500" keeps only digits and dots as "1500", then regains its sign as
			// "-1500"; "2.5" keeps the dot and falls back to the default.
			numberString = numberString.replaceAll("[^\\d.]", "");
			if (negative) {
				numberString = "-" + numberString;
			}
		}
		try {
			defaultValue = Long.parseLong(numberString);
		} catch (NumberFormatException e) {
			// do nothing
		}
		return defaultValue;
	}

	private static long getUnitMultiplier(String unit, long defaultValue) {
		long multiplier;
		// The unit always comes from the units array in parseQuantity, so the exact-case match
		// here lines up even when the input used other casing; unknown units take the caller's
		// factor.
		switch (unit) {
			case "b":
			case "byte":
			case "kbps":
			case "kb/s":
				multiplier = 1L;
				break;
			case "s":
			case "sec":
			case "secs":
			case "second":
			case "seconds":
			case "kb":
			case "kilobyte":
			case "Mbps":
			case "Mb/s":
				multiplier = 1000L;
				break;
			case "m":
			case "min":
			case "mins":
			case "minute":
			case "minutes":
				multiplier = 60 * 1000L;
				break;
			case "mb":
			case "megabyte":
			case "Gbps":
			case "Gb/s":
				multiplier = 1000000L;
				break;
			case "h":
			case "hour":
			case "hours":
				multiplier = 60 * 60 * 1000L;
				break;
			case "d":
			case "day":
			case "days":
				multiplier = 24 * 60 * 60 * 1000L;
				break;
			case "w":
			case "week":
			case "weeks":
				multiplier = 7 * 24 * 60 * 60 * 1000L;
				break;
			case "month":
			case "months":
				multiplier = 30 * 24 * 60 * 60 * 1000L;
				break;
			default:
				multiplier = defaultValue;
				break;
		}
		return multiplier;
	}

	static long parseQuantity(String value, long defaultValue, long factor) {
		if (TextUtils.isEmpty(value)) {
			return defaultValue;
		}
		String[] units = {"s", "sec", "secs", "second", "seconds", "m", "min", "mins", "minute", "minutes", "h", "hour",
				"hours", "d", "day", "days", "w", "week", "weeks", "month", "months", "b", "byte", "kb", "kilobyte", "mb",
				"megabyte", "kbps", "kb/s", "Mbps", "Mb/s", "Gbps", "Gb/s"};
		int foundIndex = -1;
		// The unit is whatever remains after removing digit runs. Trace: "5 min" leaves "min",
		// matched at index 6, multiplier 60000, digits "5", result 300000; "30" leaves "" so it is
		// 30 times factor.
		String localValue = value.replaceAll("\\d+", "").trim();
		for (int cursor = 0, n = units.length; cursor < n; cursor++) {
			if (localValue.equalsIgnoreCase(units[cursor])) {
				foundIndex = cursor;
				break;
			}
		}
		long longValue = defaultValue;
		if (foundIndex >= 0 && foundIndex < units.length) {
			longValue = parseScaledLong(value.replaceAll("[^\\d.]", ""), defaultValue, getUnitMultiplier(units[foundIndex], factor));
		} else {
			longValue = parseScaledLong(value.replaceAll("[^\\d.]", ""), defaultValue, factor);
		}
		return longValue;
	}

	@Nullable
	static JSONObject parseJsonReporting(@NonNull final String json, @NonNull ConfigLists configLists) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			String message = e.getMessage();
			// Cuts the parser message at its first "of ", keeping only the text before it.
			int lastPosition = message.indexOf("of ");
			if (lastPosition > -1) {
				message = message.substring(0, lastPosition);
			}
			configLists.names.add(message.trim());
		}
		return jsonObject;
	}

	@Nullable
	static JSONObject getRequiredJsonObject(@NonNull JSONObject parent, @Nullable String parentName, @NonNull String name,
	                                        @NonNull ConfigLists configLists) {
		JSONObject jsonObject = null;
		try {
			jsonObject = parent.getJSONObject(name);
		} catch (JSONException e) {
			boolean empty = TextUtils.isEmpty(parentName);
			// A null or empty parent name is labelled "Root" in the message.
			configLists.names.add((empty ? "Root" : parentName) + " is missing an required Object: " + name);
		}
		return jsonObject;
	}

	@Nullable
	static JSONObject parseJson(@NonNull String json) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			// do nothing
		}
		return jsonObject;
	}

	static int getRequiredInt(@NonNull JSONObject parent, @NonNull String parentName, @NonNull String name, @NonNull ConfigLists configLists) {
		// Integer.MIN_VALUE is the value callers get when the property is missing or cannot be
		// read as an int.
		int intValue = Integer.MIN_VALUE;
		try {
			intValue = parent.getInt(name);
		} catch (JSONException e) {
			configLists.names.add("Object \"" + parentName + "\" is missing a required property: \"" + name + "\".");
		}
		return intValue;
	}

	@Nullable
	static String getRequiredString(@NonNull JSONObject parentJsonObject, @NonNull String parentName, @NonNull String name,
	                                @NonNull ConfigLists configLists) {
		// optString yields an empty string for a missing key, so missing and empty values are
		// reported alike.
		String stringValue = parentJsonObject.optString(name);
		if (TextUtils.isEmpty(stringValue)) {
			configLists.names.add("Object \"" + parentName + "\" is missing a required property: \"" + name + "\".");
		}
		return stringValue;
	}

	static void validateJson(@Nullable final String jsonString, @NonNull String name, @NonNull ConfigLists configLists) {
		// Null or empty text is not reported; anything that parses as either an object or an array
		// passes.
		if (!TextUtils.isEmpty(jsonString) && !isValidJson(jsonString)) {
			configLists.names.add("Not valid JSON: \"" + name + "\"");
		}
	}

	private static boolean isValidJson(String jsonString) {
		try {
			new JSONObject(jsonString);
		} catch (JSONException unused) {
			try {
				new JSONArray(jsonString);
			} catch (JSONException ex) {
				return false;
			}
		}
		return true;
	}

	static void reportUnexpectedKeys(@NonNull JSONObject jsonObject, @Nullable String jsonParentKey,
	                                 @NonNull List<String> keys, @NonNull ConfigLists configLists) {
		// A depth of 2 checks the given object and its direct child objects, but not
		// grandchildren.
		collectUnexpectedKeys(jsonObject, jsonParentKey, keys, configLists, 2);
	}

	private static void collectUnexpectedKeys(@NonNull JSONObject jsonObject, @Nullable String jsonChildKey,
	                                          @NonNull List<String> keys, @NonNull ConfigLists configLists, int loop) {
		List<String> badKeys = new ArrayList<>();
		Iterator jsonKeys = jsonObject.keys();
		while (jsonKeys.hasNext()) {
			String jsonKey = (String) jsonKeys.next();
			if (!keys.contains(jsonKey)) {
				badKeys.add(jsonKey);
				// One badKeys list is stored per call, so keys found after the first put still
				// show up under the same label.
				configLists.listsByKey.put(jsonChildKey == null ? "root" : jsonChildKey, badKeys);
			}
			int depth = loop - 1;
			if (depth > 0) {
				JSONObject child = null;
				try {
					// Values that are not objects throw here and are simply not descended into.
					child = jsonObject.getJSONObject(jsonKey);
				} catch (JSONException e) {
					// do nothing
				}
				if (child != null) {
					collectUnexpectedKeys(child, jsonKey, keys, configLists, depth);
				}
			}
		}
	}

	static void checkDuplicateKeys(@NonNull final String jsonString, @NonNull List<String> keys, @NonNull ConfigLists configLists) {
		for (String key : keys) {
			// Counts every whole-word occurrence in the raw text, so the same word appearing as a
			// value also adds to the count.
			Matcher matcher = Pattern.compile("\\b" + key + "\\b").matcher(jsonString);
			int count = 0;
			while (matcher.find()) {
				count++;
			}
			if (count > 1) {
				// Repeated "status" or "configs" go to names; every other repeated key goes to
				// extras.
				if ("status".equals(key) || "configs".equals(key)) {
					configLists.names.add("Multiple entries of object " + key);
				} else {
					configLists.extras.add("Multiple entries of property " + key);
				}
			}
		}
	}
}
