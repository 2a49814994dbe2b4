/*
 * Reads typed values from the current row of a Cursor by column name, returning a caller-supplied
 * default instead of failing when the column is missing from the result set.
 */
package com.garrotor.advert.geofence;

import android.database.Cursor;

class CursorReader {

    private final Cursor cursor;

    public CursorReader(Cursor cursor) {

        this.cursor = cursor;

    }

    /**
     * Cursor.getColumnIndex returns -1 for an unknown column, so any negative index selects the
     * default; the cursor must already be positioned on a row before these getters are called.
     */
    public String getString(String columnName, String defaultValue) {

        int index = cursor.getColumnIndex(columnName);

        if (index < 0) {

            return defaultValue;

        }

        return cursor.getString(index);

    }

    public Integer getInteger(String columnName, Integer defaultValue) {

        int index = cursor.getColumnIndex(columnName);

        if (index < 0) {

            return defaultValue;

        }

        return cursor.getInt(index);

    }

    public float getFloat(String columnName, float defaultValue) {

        int index = cursor.getColumnIndex(columnName);

        if (index < 0) {

            return defaultValue;

        }

        return cursor.getFloat(index);

    }

    public double getDouble(String columnName, double defaultValue) {

        int index = cursor.getColumnIndex(columnName);

        if (index < 0) {

            return defaultValue;

        }

        return cursor.getDouble(index);

    }

}
