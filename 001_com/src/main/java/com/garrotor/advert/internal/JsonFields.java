package com.garrotor.advert.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that read typed fields, treating a missing key either as a default value or as an
 * error.
 */
public class JsonFields {

    /**
     * Read the value of {@code key} with the given extractor, returning the
     * default if the key is missing, or throwing if there is no default.
     */
    public static <T> T getValue(JSONObject json, String key, T defaultValue, Extractor<T> extractor) throws MissingPropertyException, JSONException {
        // has() is also true for an explicit JSON null, so such a key reaches the extractor, which
        // throws JSONException instead of returning the default.
        if (json.has(key)) {
            return extractor.read(json);
        } else if (defaultValue != null) {
            return defaultValue;
        } else {
            // A null default marks the field as required.
            throw new MissingPropertyException(key);
        }
    }

    /**
     * Read an {@code int} from the {@code key} value of the input {@code json}.
     */
    public static int getRequiredInt(JSONObject json, final String key) throws JSONException, MissingPropertyException {
        // A null default makes absence throw MissingPropertyException; a present value is never null,
        // so unboxing to int is safe.
        return getOptionalInt(json, key, null);
    }

    /**
     * Read an {@code int} from the {@code key} value of the input {@code json}.
     */
    public static int getOptionalInt(JSONObject json, final String key, Integer defaultValue) throws JSONException, MissingPropertyException {
        return getValue(json, key, defaultValue, new Extractor<Integer>() {
            public Integer read(JSONObject json) throws JSONException {
                return json.getInt(key);
            }
        });
    }

    /**
     * Read an array of {@code int} from the {@code key} child object of the input {@code json}.
     */
    public static int[] getIntArray(JSONObject json, String key) throws JSONException, MissingPropertyException {
        // A non-null empty default means a missing key yields an empty array and never throws
        // MissingPropertyException.
        int[] dummy = new int[0];
        return getValue(json, key, dummy, new IntArrayExtractor(key));
    }

    /**
     * Read a {@link String} from the {@code key} value of the input {@code json}.
     */
    public static String getRequiredString(JSONObject json, final String key) throws JSONException, MissingPropertyException {
        // Same required rule as getRequiredInt: absence throws, since the default is null.
        return getOptionalString(json, key, null);
    }

    /**
     * Read a {@link String} from the {@code key} value of the input {@code json}.
     */
    public static String getOptionalString(JSONObject json, final String key, String defaultValue) throws JSONException, MissingPropertyException {
        return getValue(json, key, defaultValue, new Extractor<String>() {

            public String read(JSONObject json) throws JSONException {
                return json.getString(key);
            }
        });
    }

    /**
     * Read a {@code boolean} from the {@code key} value of the input {@code json}.
     */
    public static boolean getRequiredBoolean(JSONObject json, final String key) throws JSONException, MissingPropertyException {
        return getOptionalBoolean(json, key, null);
    }

    /**
     * Read a {@code boolean} from the {@code key} value of the input {@code json}.
     */
    public static Boolean getOptionalBoolean(JSONObject json, final String key, Boolean defaultValue) throws JSONException, MissingPropertyException {
        return JsonFields.getValue(json, key, defaultValue, new Extractor<Boolean>() {

            public Boolean read(JSONObject json) throws JSONException {
                return json.getBoolean(key);
            }
        });
    }

    /**
     * Extract a data structure from a {@link JSONObject}.
     */
    public interface Extractor<T> {
        T read(JSONObject json) throws JSONException;
    }

    /**
     * Copies a JSON array into an int[]. A value that is not an array, or an element that cannot
     * be read as an int, throws JSONException.
     */
    private static class IntArrayExtractor implements Extractor<int[]> {
        private final String key;

        public IntArrayExtractor(String key) {
            this.key = key;
        }

        public int[] extract(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray(key);
            int elementCount = array.length();
            int[] result = new int[elementCount];

            for (int i = 0; i < elementCount; i++) {
                result[i] = array.getInt(i);
            }

            return result;
        }

        public int[] read(JSONObject json) throws JSONException {
            return extract(json);
        }
    }
}
