/*
 * Wraps an Android Cursor so that each typed getter looks up a column by name and reads it from
 * the cursor's current row, or returns the caller's default when the cursor has no column of that
 * name.
 */
package com.garrotor.advert.adattribution;

import android.database.Cursor;

/**
 * Simplifies access to database values via cursor
 * 
 */
class DbCursorValues {

	private final Cursor cursor;
	
	public DbCursorValues(Cursor cursor) {
		this.cursor = cursor;
	}
	
	public String getString(String name, String defValue) {
		// getColumnIndex gives a negative index for an absent column, which selects defValue; a
		// column that exists is always read, so the default covers missing columns only, not
		// stored nulls.
		final int index = cursor.getColumnIndex(name);
		
		return index < 0 ? defValue : cursor.getString(index);
	}
	
	public Integer getInteger(String name, Integer defValue) {
		final int index = cursor.getColumnIndex(name);
		
		// The only getter with a boxed result, so callers may pass null as the default to tell a
		// missing column apart from a stored 0.
		return index < 0 ? defValue : Integer.valueOf(cursor.getInt(index));
	}
	
	public float getFloat(String name, float defValue) {
		final int index = cursor.getColumnIndex(name);
		
		return index < 0 ? defValue : cursor.getFloat(index);
	}
	
	public double getDouble(String name, double defValue) {
		final int index = cursor.getColumnIndex(name);
		
		return index < 0 ? defValue : cursor.getDouble(index);
	}
}
