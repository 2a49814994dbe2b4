/*
 * Reads typed values out of org.json objects. Each getter wraps its JSONObject call in a
 * ValueReader and passes it to extract, which reads the key when it is present, returns the
 * default when it is absent, or throws MissingPropertyException when there is no default. The
 * plain getters pass a null default, so a missing key throws. The array getters pass empty arrays,
 * so a missing key gives a length-0 result and never throws MissingPropertyException.
 */
package com.garrotor.advert.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFields {

    public static interface ValueReader<T> {
        public T read(JSONObject data) throws JSONException;
    }

    /**
     * A present key is always read through the reader, even when a default is given, so a wrongly
     * typed value throws JSONException instead of falling back. An absent key returns defaultValue
     * when it is non-null, and otherwise throws with the key's name.
     */
    public static <T> T extract(JSONObject data, String key, T defaultValue, ValueReader<T> reader) throws MissingPropertyException, JSONException {
        if (data.has(key)) {
            return reader.read(data);
        } else if (defaultValue != null) {
            return defaultValue;
        }
        throw new MissingPropertyException(key);
    }

    /**
     * The null default makes an absent key throw instead of yielding 0.
     */
    public static int getInt(final JSONObject data, final String key) throws JSONException, MissingPropertyException {
        return getIntOrDefault(data, key, null);
    }

    /**
     * For example, if "n" is absent with a default of 5, the result is 5; if "n" is 7, the result
     * is 7. A null default never reaches the unboxing step, because extract throws first.
     */
    public static int getIntOrDefault(JSONObject data, final String key, Integer defaultValue) throws JSONException, MissingPropertyException {
        return extract(data, key, defaultValue, new ValueReader<Integer>() {
            @Override
            public Integer read(JSONObject data) throws JSONException {
                return data.getInt(key);
            }
        });
    }

    /**
     * If the key is missing, the result is new int[0]; if the key holds a non-array value,
     * getJSONArray throws JSONException.
     */
    public static int[] getIntArray(JSONObject data, final String key) throws JSONException, MissingPropertyException {
        return extract(data, key, new int[0], new IntArrayParser(key));
    }

    public static String getString(JSONObject data, final String key) throws JSONException, MissingPropertyException {
        return getStringOrDefault(data, key, null);
    }

    public static String getStringOrDefault(JSONObject data, final String key, String defaultValue) throws JSONException, MissingPropertyException {
        return extract(data, key, defaultValue, new ValueReader<String>() {
            @Override
            public String read(JSONObject data) throws JSONException {
                return data.getString(key);
            }
        });
    }

    public static String[] getStringArray(JSONObject data, final String key) throws JSONException, MissingPropertyException {
        return extract(data, key, new String[0], new StringArrayParser(key));
    }

    public static boolean getBoolean(final JSONObject data, final String key) throws JSONException, MissingPropertyException {
        return getBooleanOrDefault(data, key, null);
    }

    /**
     * The result is boxed, but it is never null, because a null default leads to an exception
     * rather than a return.
     */
    public static Boolean getBooleanOrDefault(JSONObject data, final String key, Boolean defaultValue) throws JSONException, MissingPropertyException {
        return extract(data, key, defaultValue, new ValueReader<Boolean>() {
            @Override
            public Boolean read(JSONObject data) throws JSONException {
                return data.getBoolean(key);
            }
        });
    }

    /**
     * Stores its key because read receives only the object. A JSONException on any element aborts
     * the whole read, so no partial array is returned.
     */
    private static class StringArrayParser implements ValueReader<String[]> {
        private String key;

        public StringArrayParser(String key) {
            this.key = key;
        }

        @Override
        public String[] read(JSONObject data) throws JSONException {
            JSONArray urlArray = data.getJSONArray(key);
            final int length = urlArray.length();
            String[] values = new String[length];
            for (int i = 0; i < length; i++) {
                values[i] = urlArray.getString(i);
            }
            return values;
        }
    }

    /**
     * Converts each element with getInt. One element that cannot be converted throws JSONException
     * and discards the rest.
     */
    private static class IntArrayParser implements ValueReader<int[]> {
        private String key;

        public IntArrayParser(String key) {
            this.key = key;
        }

        @Override
        public int[] read(JSONObject data) throws JSONException {
            JSONArray blockedClassesRaw = data.getJSONArray(key);
            final int length = blockedClassesRaw.length();
            int[] values = new int[length];
            for (int i = 0; i < length; i++) {
                values[i] = blockedClassesRaw.getInt(i);
            }
            return values;
        }

    }
}
