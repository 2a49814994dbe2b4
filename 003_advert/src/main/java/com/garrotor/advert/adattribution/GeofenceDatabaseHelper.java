/*
 * Keeps geofence regions, beacons and recorded geofence events in one local SQLite database behind
 * a single process-wide helper. replaceAll swaps the whole region and beacon set in one
 * transaction and carries the monitored flag over by region id, and updateMonitoredRegions
 * rewrites that flag for every region. The region and beacon queries turn cursor rows into objects
 * through DbCursorValues. Events are written in batches by insertEvents, read back joined to the
 * region or beacon they refer to by getEventsWithMonitoredNames, and removed by id with
 * deleteEvents. Every public data method is synchronized on the instance, so none of them
 * interleave.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

class GeofenceDatabaseHelper extends SQLiteOpenHelper {
    private static final String regionsTableName = "geofenceRegions";
    private static final String beaconsTableName = "geofenceBeacons";
    private static final String eventsTableName = "geofenceEvents";
    private static final String databaseName = "geofencing.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which throws away all stored
     * data.
     */
    private static final int databaseVersion = 5;

    /**
     * Region ids are text primary keys, so a duplicate id in the list given to replaceAll makes
     * insertOrThrow fail and rolls back the whole reload.
     */
    private static final String createRegionsTableSql = "CREATE TABLE " + regionsTableName + " "
            + "(id TEXT PRIMARY KEY, name TEXT, latitude DOUBLE NOT NULL, longitude DOUBLE NOT NULL,"
            + " radius FLOAT NOT NULL, segment_id INTEGER, priority INTEGER DEFAULT 0, monitored BOOLEAN DEFAULT 0);";

    private static final String createBeaconsTableSql = "CREATE TABLE " + beaconsTableName + " "
            + "(id TEXT PRIMARY KEY, name TEXT, guid TEXT NOT NULL, major INTEGER, minor INTEGER,"
            + " latitude DOUBLE NOT NULL, longitude DOUBLE NOT NULL, radius FLOAT NOT NULL,"
            + " segment_id INTEGER, priority INTEGER DEFAULT 0);";

    /**
     * The integer primary key gets a value from SQLite when the inserted values leave id out;
     * getEventsWithMonitoredNames keys its result on it, and the monitored column holds the
     * MonitoredType text matched in that join.
     */
    private static final String createEventsTableSql = "CREATE TABLE " + eventsTableName + " "
            + "(id INTEGER PRIMARY KEY, type TEXT NOT NULL, eventtime TEXT NOT NULL,"
            + " monitored TEXT DEFAULT NULL, monitored_id TEXT DEFAULT NULL,"
            + " external_source TEXT DEFAULT NULL, external_id TEXT DEFAULT NULL,"
            + " external_name TEXT DEFAULT NULL, latitude DOUBLE, longitude DOUBLE);";

    private static GeofenceDatabaseHelper instance;

    /**
     * Only the first caller's context builds the helper; later calls ignore their context argument
     * and get the same instance.
     */
    public static synchronized GeofenceDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDatabaseHelper(context);
        }

        return instance;
    }

    private GeofenceDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Refusing copies keeps getInstance's single instance the only one.
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        Logger.logDebug(databaseName + " created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any old version takes the same path: every table listed in sqlite_master is dropped and
        // the three tables are rebuilt from the current SQL, so no rows carry over.
        dropAllTables(db);
        createTables(db);
        Logger.logDebug(databaseName + " upgraded");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Logger.logDebug(databaseName + " opened");
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        Logger.logDebug(databaseName + " closed");
        super.finalize();
    }

    private void createTables(SQLiteDatabase sqLiteDatabase) {
        List<String> sqliteScript = new ArrayList<String>();
        sqliteScript.add(createRegionsTableSql);
        sqliteScript.add(createBeaconsTableSql);
        sqliteScript.add(createEventsTableSql);

        // All three CREATE statements share one transaction, so if any fails none of the tables is
        // kept.
        try {
            sqLiteDatabase.beginTransaction();

            for (String sql : sqliteScript) {
                sqLiteDatabase.execSQL(sql);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void dropAllTables(SQLiteDatabase sqLiteDatabase) {
        List<String> sqliteScript = new ArrayList<String>();
        // Table names are collected and the cursor closed before any DROP runs, so the catalogue
        // isn't altered while it is being read.
        try {
            sqLiteDatabase.beginTransaction();

            Cursor c = sqLiteDatabase.query(
                    "sqlite_master",
                    new String[] { "name" },
                    "type = ?",
                    new String[] { "table" },
                    null,
                    null,
                    null);
            try {
                while (c.moveToNext()) {
                    sqliteScript.add(c.getString(0));
                }
            } finally {
                c.close();
            }

            for (String table : sqliteScript) {
                sqLiteDatabase.execSQL("DROP TABLE " + table);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Beacons are tested first, so an object that is both kinds goes to the beacon table, and
     * items of neither kind are skipped. If any insert throws, endTransaction runs without
     * setTransactionSuccessful, so the previous regions and beacons stay as they were.
     */
    public synchronized void replaceAll(List<Object> items) throws SQLException {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        try {
            sqLiteDatabase.beginTransaction();

            // Remember which regions were monitored so the flag survives the reload
            List<String> activeRegionIds = new ArrayList<String>();
            Cursor c = sqLiteDatabase.query(
                    regionsTableName,
                    new String[] { "id" },
                    "monitored = 1",
                    null,
                    null,
                    null,
                    null);
            try {
                while (c.moveToNext()) {
                    // The ids are quoted with sqlEscapeString because they are pasted into the
                    // UPDATE text below; String.valueOf turns a null id into the text null.
                    activeRegionIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(c.getString(0))));
                }
            } finally {
                c.close();
            }

            sqLiteDatabase.delete(regionsTableName, null, null);
            sqLiteDatabase.delete(beaconsTableName, null, null);

            for (Object item : items) {
                if (item instanceof GeofenceBeacon) {
                    sqLiteDatabase.insertOrThrow(beaconsTableName, null, ((GeofenceBeacon)item).getContentValues());
                } else if (item instanceof GeofenceRegion) {
                    sqLiteDatabase.insertOrThrow(regionsTableName, null, ((GeofenceRegion)item).getContentValues());
                }
            }

            // Only ids still present after the reload get the flag back: if a and b were monitored
            // and the new list holds a and c, only a is set, and c keeps what its insert gave it.
            if (!activeRegionIds.isEmpty()) {
                sqLiteDatabase.execSQL(String.format("UPDATE %s SET monitored = 1 WHERE id IN (%s)",
                        regionsTableName,
                        TextUtils.join(",", activeRegionIds)));
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * One statement sets monitored to 1 for exactly the given ids and 0 for all other regions;
     * with ids {a} and regions a, b, c, only a ends as 1. An empty array takes the else branch,
     * clearing the flag everywhere without building an empty IN list.
     */
    public synchronized void updateMonitoredRegions(String[] regionIds) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        if (regionIds.length > 0) {
            List<String> escapedIds = new ArrayList<String>();
            for (String regionId : regionIds) {
                escapedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(regionId)));
            }
            sqLiteDatabase.execSQL(String.format("UPDATE %s SET monitored = (CASE WHEN id IN (%s) THEN 1 ELSE 0 END)",
                    regionsTableName,
                    TextUtils.join(",", escapedIds)));
        } else {
            sqLiteDatabase.execSQL(String.format("UPDATE %s SET monitored = 0", regionsTableName));
        }
    }

    public synchronized List<GeofenceRegion> getAllRegions() {
        return queryRegions(null);
    }

    public synchronized List<GeofenceRegion> getMonitoredRegions() {
        return queryRegions("monitored = 1");
    }

    public synchronized List<GeofenceRegion> getUnmonitoredRegions() {
        return queryRegions("monitored = 0");
    }

    /**
     * where is used as a raw selection with no arguments, and null selects every row. One
     * DbCursorValues wraps the cursor for the whole loop, and each GeofenceRegion is built from
     * the row the cursor currently points at.
     */
    private List<GeofenceRegion> queryRegions(String where){
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        List<GeofenceRegion> regions = new ArrayList<GeofenceRegion>();

        Cursor cursor = sqLiteDatabase.query(true, regionsTableName, null, where, null, null, null, null, null);
        try {
            DbCursorValues dbCursor = new DbCursorValues(cursor);
            while (cursor.moveToNext()) {
                regions.add(new GeofenceRegion(dbCursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return regions;
    }

    public synchronized List<GeofenceBeacon> getAllBeacons(){
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        List<GeofenceBeacon> beacons = new ArrayList<GeofenceBeacon>();

        // Same pattern as queryRegions, over the whole beacon table.
        Cursor cursor = sqLiteDatabase.query(true, beaconsTableName, null, null, null, null, null, null, null);
        try {
            DbCursorValues dbCursor = new DbCursorValues(cursor);
            while(cursor.moveToNext()) {
                beacons.add(new GeofenceBeacon(dbCursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return beacons;
    }

    /**
     * The batch shares one transaction: if one insert throws, none of the events in the list is
     * kept.
     */
    public synchronized void insertEvents(List<GeofenceEvent> events) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();

            for (GeofenceEvent event : events) {
                db.insertOrThrow(eventsTableName, null, event.toContentValues());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void deleteEvents(Integer[] eventIds) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The Integer ids are joined straight into the SQL text, which needs no quoting for
        // numbers; ids {3, 7} give id IN (3,7).
        db.delete(eventsTableName, "id IN (" + TextUtils.join(",", eventIds) + ")", null);
    }

    public synchronized LinkedHashMap<Integer, JSONObject> getEventsWithMonitoredNames() {
        SQLiteDatabase db = this.getReadableDatabase();

        LinkedHashMap<Integer, JSONObject> eventsMap = new LinkedHashMap<Integer, JSONObject>();
        // Left joins keep each event even when its region or beacon row is gone, leaving
        // monitored_name and monitored_segment_id null. REGION events match only regions, BEACON
        // and PLACE events match only beacons, and COALESCE takes whichever join found a row.
        String query = "SELECT "
                + "ge.*, COALESCE(gr.name, gb.name) AS monitored_name,"
                + " COALESCE(gr.segment_id, gb.segment_id) AS monitored_segment_id "
                + "FROM " + eventsTableName + " AS ge "
                + "LEFT JOIN " + regionsTableName + " AS gr "
                + "ON ge.monitored = '" +  GeofenceEvent.MonitoredType.REGION.toString() + "' AND ge.monitored_id=gr.id "
                + "LEFT JOIN " + beaconsTableName + " AS gb "
                + "ON (ge.monitored = '" +  GeofenceEvent.MonitoredType.BEACON.toString() + "' OR "
                + " ge.monitored ='" +  GeofenceEvent.MonitoredType.PLACE.toString() + "') AND ge.monitored_id=gb.id";

        Cursor cursor = db.rawQuery(query, null);
        try {
            DbCursorValues dbCursor = new DbCursorValues(cursor);
            while (cursor.moveToNext()) {
                Integer id = dbCursor.getInteger("id", 0);
                // Only positive ids become keys, so a row read as 0 is dropped; the LinkedHashMap
                // keeps the cursor's row order.
                if (id > 0) {
                    eventsMap.put(id, GeofenceEvent.toJson(dbCursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventsMap;
    }

}
