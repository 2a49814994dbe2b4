/*
 * Keeps geofence regions, beacon regions and recorded geofence events in one SQLite database,
 * reached through a single process-wide instance. Callers replace the whole region and beacon set
 * with replaceGeofences and mark which regions are watched with setMonitoredRegions. They read the
 * rows back as GeofenceRegion or BeaconRegion objects built from cursor rows. Events are appended
 * with insertEvents, read out together with their region or beacon name through getEventsAsJson,
 * and removed by id with deleteEvents. Every public operation is synchronized on the one instance,
 * so calls coming from background tasks run one at a time.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrotor.advert.internal.AdLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

class GeofenceDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "geofencing.db";
    /**
     * Raising this number makes onUpgrade discard every table and its rows, because the upgrade
     * drops and recreates the tables instead of migrating them.
     */
    private static final int DB_VERSION = 5;

    private static final String REGIONS_TABLE = "geofenceRegions";
    private static final String BEACONS_TABLE = "geofenceBeacons";
    private static final String EVENTS_TABLE = "geofenceEvents";

    /**
     * Only the regions table has the monitored flag. Beacons have no such column, so monitoring
     * state applies to plain regions alone.
     */
    private static final String CREATE_REGIONS_TABLE_SQL = "CREATE TABLE " + REGIONS_TABLE +
            " (" +
            GeofenceRegion.ID_COLUMN + " TEXT PRIMARY KEY, " +
            GeofenceRegion.NAME_COLUMN + " TEXT, " +
            GeofenceRegion.LATITUDE_COLUMN + " DOUBLE NOT NULL, " +
            GeofenceRegion.LONGITUDE_COLUMN + " DOUBLE NOT NULL, " +
            GeofenceRegion.RADIUS_COLUMN + " FLOAT NOT NULL, " +
            GeofenceRegion.SEGMENT_ID_COLUMN + " INTEGER, " +
            GeofenceRegion.PRIORITY_COLUMN + " INTEGER DEFAULT 0, " +
            "monitored BOOLEAN DEFAULT 0" +
            ");";

    private static final String CREATE_BEACONS_TABLE_SQL = "CREATE TABLE " + BEACONS_TABLE +
            " (" +
            GeofenceRegion.ID_COLUMN + " TEXT PRIMARY KEY, " +
            GeofenceRegion.NAME_COLUMN + " TEXT, " +
            BeaconRegion.GUID_COLUMN + " TEXT NOT NULL, " +
            BeaconRegion.MAJOR_COLUMN + " INTEGER, " +
            BeaconRegion.MINOR_COLUMN + " INTEGER, " +
            GeofenceRegion.LATITUDE_COLUMN + " DOUBLE NOT NULL, " +
            GeofenceRegion.LONGITUDE_COLUMN + " DOUBLE NOT NULL, " +
            GeofenceRegion.RADIUS_COLUMN + " FLOAT NOT NULL, " +
            GeofenceRegion.SEGMENT_ID_COLUMN + " INTEGER, " +
            GeofenceRegion.PRIORITY_COLUMN + " INTEGER DEFAULT 0" +
            ");";

    /**
     * The monitored column holds the type of the watched object as text and monitored_id holds its
     * id; getEventsAsJson joins on this pair. Because id is an INTEGER PRIMARY KEY, SQLite assigns
     * it when the inserted values leave it out.
     */
    private static final String CREATE_EVENTS_TABLE_SQL = "CREATE TABLE " + EVENTS_TABLE +
            " (" +
            "id INTEGER PRIMARY KEY, " +
            "type TEXT NOT NULL, " +
            "eventtime TEXT NOT NULL, " +
            "monitored TEXT DEFAULT NULL, " +
            "monitored_id TEXT DEFAULT NULL, " +
            "external_source TEXT DEFAULT NULL, " +
            "external_id TEXT DEFAULT NULL, " +
            "external_name TEXT DEFAULT NULL, " +
            "latitude DOUBLE, " +
            "longitude DOUBLE" +
            ");";

    private static GeofenceDatabase sInstance;

    /**
     * Creates the single helper lazily under the class lock. The context given on the first call
     * is the one the helper keeps.
     */
    public static synchronized GeofenceDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GeofenceDatabase(context);
        }

        return sInstance;
    }

    private GeofenceDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        AdLog.debug(DB_NAME + " created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAllTables(db);
        createTables(db);
        AdLog.debug(DB_NAME + " upgraded");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        AdLog.debug(DB_NAME + " opened");
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        AdLog.debug(DB_NAME + " closed");
        super.finalize();
    }

    /**
     * The three CREATE statements run in one transaction, so afterwards either all the tables
     * exist or none do.
     */
    private void createTables(SQLiteDatabase database) {
        List<String> sql = new ArrayList<String>();
        sql.add(CREATE_REGIONS_TABLE_SQL);
        sql.add(CREATE_BEACONS_TABLE_SQL);
        sql.add(CREATE_EVENTS_TABLE_SQL);

        try {
            database.beginTransaction();
            for (String s : sql) {
                database.execSQL(s);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Collects every table name from sqlite_master and closes that cursor before any DROP runs, so
     * the catalog is not changed while it is being read. The drops run in one transaction.
     */
    private void dropAllTables(SQLiteDatabase database) {
        List<String> tables = new ArrayList<String>();
        try {
            database.beginTransaction();
            Cursor cursor = database.query("sqlite_master", new String[]{"name"}, "type = ?", new String[]{"table"}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }

            for (String s : tables) {
                database.execSQL("DROP TABLE " + s);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces the contents of both region tables with the given list and keeps the monitored flag
     * of regions whose ids remain. Example: if a and b were monitored and the new list holds a and
     * c, afterwards a is monitored and c has the default 0. Everything runs in one transaction, so
     * if insertOrThrow fails the old rows and flags are kept.
     */
    public synchronized void replaceGeofences(List<Object> geofences) throws SQLException {
        SQLiteDatabase database = getWritableDatabase();

        try {
            // Put transaction
            database.beginTransaction();

            // The monitored ids are captured before the delete below, which would otherwise wipe
            // the flags along with the rows.
            List<String> monitoredRegionIds = new ArrayList<String>();
            Cursor cursor = database.query(REGIONS_TABLE, new String[]{GeofenceRegion.ID_COLUMN}, "monitored = 1", null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    // Quoted and escaped so that ids containing quotes cannot break the statement
                    monitoredRegionIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(0))));
                }
            } finally {
                cursor.close();
            }

            database.delete(REGIONS_TABLE, null, null);
            database.delete(BEACONS_TABLE, null, null);

            ContentValues values = null;
            for (Object geofence : geofences) {
                // BeaconRegion is tested before GeofenceRegion because every beacon is also a
                // GeofenceRegion; in the other order, beacons would land in the regions table.
                // Objects of any other type are skipped.
                if (geofence instanceof BeaconRegion) {
                    values = ((BeaconRegion) geofence).toContentValues();
                    database.insertOrThrow(BEACONS_TABLE, null, values);
                } else if (geofence instanceof GeofenceRegion) {
                    values = ((GeofenceRegion) geofence).toContentValues();
                    database.insertOrThrow(REGIONS_TABLE, null, values);
                }
            }

            // Skipped when no region was monitored, since there is no flag to restore. Ids absent
            // from the new list simply match no row.
            if (!monitoredRegionIds.isEmpty()) {
                database.execSQL(String.format("UPDATE %s SET monitored = 1 WHERE " + GeofenceRegion.ID_COLUMN + " IN (%s)", REGIONS_TABLE, TextUtils.join(",", monitoredRegionIds)));
            }

            // Commit transaction
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets monitored to 1 for the listed ids and to 0 for every other region in one UPDATE, so the
     * array is the full monitored set, not an addition to it. An empty array clears the flag on
     * all regions.
     */
    public synchronized void setMonitoredRegions(String[] monitoredRegionIds) {
        SQLiteDatabase database = getWritableDatabase();

        if (monitoredRegionIds.length > 0) {
            // Quoted and escaped so that ids containing quotes cannot break the statement
            String[] escapedIds = new String[monitoredRegionIds.length];
            for (int i = 0; i < monitoredRegionIds.length; i++) {
                escapedIds[i] = DatabaseUtils.sqlEscapeString(String.valueOf(monitoredRegionIds[i]));
            }
            database.execSQL(String.format("UPDATE %s SET monitored = (CASE WHEN " + GeofenceRegion.ID_COLUMN + " IN (%s) THEN 1 ELSE 0 END)", REGIONS_TABLE, TextUtils.join(",", escapedIds)));
        } else {
            database.execSQL(String.format("UPDATE %s SET monitored = 0", REGIONS_TABLE));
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
     * A null whereClause selects every row, and the query is DISTINCT. Each row goes through the
     * validating GeofenceRegion constructor, so a row with an out-of-range value throws
     * IllegalArgumentException out of this method; the finally block still closes the cursor.
     */
    private List<GeofenceRegion> queryRegions(String whereClause) {
        SQLiteDatabase database = getReadableDatabase();
        List<GeofenceRegion> regions = new ArrayList<GeofenceRegion>();

        Cursor cursor = database.query(true, REGIONS_TABLE, null, whereClause, null, null, null, null, null);
        try {
            CursorReader reader = new CursorReader(cursor);
            while (cursor.moveToNext()) {
                regions.add(new GeofenceRegion(reader));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return regions;
    }

    /**
     * Does the same DISTINCT read as queryRegions, but against the beacons table, validating each
     * row through BeaconRegion's cursor constructor.
     */
    public synchronized List<BeaconRegion> getBeacons() {
        SQLiteDatabase database = getReadableDatabase();
        List<BeaconRegion> beacons = new ArrayList<BeaconRegion>();

        Cursor cursor = database.query(true, BEACONS_TABLE, null, null, null, null, null, null, null);
        try {
            CursorReader reader = new CursorReader(cursor);
            while (cursor.moveToNext()) {
                beacons.add(new BeaconRegion(reader));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return beacons;
    }

    /**
     * All events are inserted in one transaction, so if any insert throws, none of the list is
     * stored.
     */
    public synchronized void insertEvents(List<GeofenceEvent> geofenceEvents) {
        SQLiteDatabase database = getWritableDatabase();

        try {
            // Put transaction
            database.beginTransaction();

            ContentValues values;
            for (GeofenceEvent event : geofenceEvents) {

                // insert
                values = event.toContentValues();
                database.insertOrThrow(EVENTS_TABLE, null, values);
            }

            // Commit transaction
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized void deleteEvents(Integer[] ids) {
        SQLiteDatabase database = getWritableDatabase();
        // Ids are joined as bare numbers into an IN list. For ids 3 and 7 the condition reads "id
        // IN (3,7)".
        database.delete(EVENTS_TABLE, "id IN (" + TextUtils.join(",", ids) + ")", null);
    }

    /**
     * Returns the events keyed by id, with the LinkedHashMap keeping cursor order. An event is
     * left-joined to the regions table when its monitored text equals REGION's string, and to the
     * beacons table when it equals BEACON's. COALESCE then takes the name and segment id from
     * whichever table matched; an event with no match gets NULL for both.
     */
    public synchronized LinkedHashMap<Integer, JSONObject> getEventsAsJson() {
        LinkedHashMap<Integer, JSONObject> map = new LinkedHashMap<Integer, JSONObject>();

        SQLiteDatabase database = getReadableDatabase();

        StringBuilder stringBuilder = new StringBuilder()
                .append("SELECT ge.*, COALESCE(gr.").append(GeofenceRegion.NAME_COLUMN).append(", gb.").append(GeofenceRegion.NAME_COLUMN).append(") AS monitored_name, ")
                .append("COALESCE(gr.").append(GeofenceRegion.SEGMENT_ID_COLUMN).append(", gb.").append(GeofenceRegion.SEGMENT_ID_COLUMN).append(") AS monitored_segment_id ")
                .append("FROM ").append(EVENTS_TABLE).append(" AS ge ")
                .append("LEFT JOIN ").append(REGIONS_TABLE).append(" AS gr ")
                .append("ON ge.").append("monitored").append(" = '").append(GeofenceEvent.MonitoredType.REGION.toString()).append("' ")
                .append("AND ge.").append("monitored_id").append("=gr.").append(GeofenceRegion.ID_COLUMN).append(" ")
                .append("LEFT JOIN ").append(BEACONS_TABLE).append(" AS gb ")
                .append("ON ge.").append("monitored").append(" = '").append(GeofenceEvent.MonitoredType.BEACON.toString()).append("' ")
                .append("AND ge.").append("monitored_id").append("=gb.").append(GeofenceRegion.ID_COLUMN);

        Cursor cursor = database.rawQuery(stringBuilder.toString(), null);

        try {
            CursorReader reader = new CursorReader(cursor);
            while (cursor.moveToNext()) {
                Integer id = reader.getInteger("id", 0);
                // Rows whose id reads as 0 or below are left out of the map.
                if (id > 0) {
                    map.put(id, GeofenceEvent.toJson(reader));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return map;
    }

}
