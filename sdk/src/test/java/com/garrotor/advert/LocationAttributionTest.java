package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.garrotor.advert.adattribution.AdvAttributionSettings;
import com.garrotor.advert.adattribution.GeofenceTransitionService;
import com.garrotor.advert.adattribution.VerveSupportReceiver;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.location.LocationService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import localserver.AdServer;
import localserver.GeofenceServer;
import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The device location and the ad attribution engine as a host app runs them: the providers' last
 * known location (no Play services app runs here, so the LocationManager paths run) goes into ad
 * requests; the SDK's start starts the support service, which fetches regions from the geofence
 * stand-in, stores them in geofencing.db and posts the geofence events; the test plays the system
 * (started services, alarms, boot) and Play services (a geofence transition Intent, the
 * advertising info).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationAttributionTest.ShadowAdvertisingIdClient.class,
        instrumentedPackages = "com.google.android.gms.ads.identifier")
public class LocationAttributionTest {

    private static final double LAT = 40.7128;
    private static final double LNG = -74.006;

    private Application app;
    private LocalServer server;
    private GeofenceServer geofence;
    private ServiceController<VerveSupportService> service;
    private final List<String> events = new ArrayList<>();

    /** Play services' advertising info: none (as without Play services) unless a test sets it. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        static volatile AdvertisingIdClient.Info info;

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws IOException {
            if (info == null) {
                throw new IOException("no Play services");
            }
            return info;
        }
    }

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        // A new process: no database helper, location or running service left from an earlier test.
        Field helper = Class.forName("com.garrotor.advert.adattribution.GeofenceDatabaseHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((android.database.sqlite.SQLiteOpenHelper) helper.get(null)).close();
            helper.set(null, null);
        }
        setStatic(LocationService.class, "lastLocation", null);
        ShadowAdvertisingIdClient.info = null;
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        AdServer.register(server, "/banner");
        configServer(app, server)
                .section("ads_config", "{\"display_base_url\":\"" + server.url("/banner") + "\"}")
                .section("template_base_url_config", "{\"url\":\"" + server.url("/content/") + "\"}");
        geofence = GeofenceServer.register(server, "/geofence");
        AdvAttributionSettings.setServerUrl(app, server.url("/geofence"));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.close();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Location permission granted, both providers on and, when given, a GPS fix 3 minutes old. */
    private Location locationOn(boolean withFix) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (!withFix) {
            return null;
        }
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(LAT);
        gps.setLongitude(LNG);
        gps.setAccuracy(12f);
        gps.setTime(System.currentTimeMillis() - 180000);
        gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 180000L * 1000000L);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        return gps;
    }

    private LocalServer.Request requestBanner(AdRequest request) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        activity.setContentView(content);
        idleUntil(() -> VerveAdSDK.getConfig(app).getAdEndpoint().getUrl().equals(server.url("/banner")), 20000);
        AdView view = new AdView(activity);
        content.addView(view);
        view.setAdListener(new AdListener() {
            public void onAdLoaded(AdResponse r) { events.add("loaded"); }
            public void onAdError(AdError e) { events.add("error " + e.getError()); }
            public void onNoAdReturned(AdResponse r) { events.add("noad"); }
            public void onAdPageFinished() { }
        });
        view.requestAd(request);
        idleUntil(() -> !events.isEmpty(), 20000);
        return server.requests("/banner").get(0);
    }

    /** The service the SDK's start asked for, run as the system runs it. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(VerveSupportService.class.getName(), started.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(VerveSupportService.class, started).create();
        }
        service.withIntent(started).startCommand(0, 1);
    }

    /** The SDK started with location on and the attribution engine running its first query. */
    private void startEngine() throws Exception {
        geofence.region("r1", "Near", 40.713, -74.006, 100f, 7, 1)
                .region("r2", "Far", 41.0, -73.0, 200f, 8, 0)
                .beacon("b1", "Shop", "f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2, 40.7, -74.0, 50f, 9, 0);
        initialize(app, "partnerkw");
        runStartedService();
        idleUntil(() -> count("geofenceRegions") == 2, 20000);
    }

    /** The rows of the table, or -1 while the engine has not yet made the database and its tables. */
    private int count(String table) {
        if (!app.getDatabasePath("geofencing.db").exists()) {
            return -1;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("geofencing.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // The file is there before the helper's onCreate has committed the tables.
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table}) == 0) {
                return -1;
            }
            return (int) DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    private List<String> rows(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("geofencing.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            db.close();
        }
        return rows;
    }

    private List<String> alarmActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    /** The system firing the scheduled alarm of the action: its broadcast reaches the receiver. */
    private void fireAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                assertTrue(alarm.operation.isImmutable());
                app.sendBroadcast(intent);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + action + " in " + alarmActions());
    }

    /** A geofence transition as Play services sends it to the geofence PendingIntent. */
    private void transition(int transition, String... ids) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : ids) {
            Geofence fence = new Geofence.Builder().setRequestId(id).setCircularRegion(LAT, LNG, 100f)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        }
        Intent intent = new Intent(app, GeofenceTransitionService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        Robolectric.buildService(GeofenceTransitionService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void withPermissionTheLastKnownLocationGoesIntoTheAdRequest() throws Exception {
        Location gps = locationOn(true);
        initialize(app, "partnerkw");

        LocalServer.Request sent = requestBanner(new AdRequest());
        assertEquals(BaseRequest.encodeLocation(gps), sent.param("ll"));
        assertEquals("3", sent.param("la"));
        assertEquals("12.0", sent.param("lacc"));
        assertNull(sent.param("z"));
    }

    @Test
    public void withoutALocationTheRequestCarriesThePostalCode() throws Exception {
        locationOn(false);
        initialize(app, "partnerkw");

        AdRequest request = new AdRequest();
        request.setPostal("10001");
        LocalServer.Request sent = requestBanner(request);
        assertNull(sent.param("ll"));
        assertEquals("10001", sent.param("z"));
    }

    @Test
    public void withoutPermissionNoLocationIsUsedAndNoSupportServiceStarts() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location stored = new Location(LocationManager.GPS_PROVIDER);
        stored.setLatitude(LAT);
        stored.setLongitude(LNG);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, stored);
        initialize(app, "partnerkw");

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(LocationService.getLastKnownLocation(app));
        AdRequest request = new AdRequest();
        request.setPostal("10001");
        LocalServer.Request sent = requestBanner(request);
        assertNull(sent.param("ll"));
        assertNull(sent.param("z"));
    }

    @Test
    public void theSupportServiceFetchesStoresAndSchedulesTheRegions() throws Exception {
        Location gps = locationOn(true);
        startEngine();

        LocalServer.Request query = server.requests("/geofence/waypoints").get(0);
        assertEquals(BaseRequest.encodeLocation(gps), query.param("ll"));
        assertEquals(app.getPackageName(), query.param("appid"));
        assertEquals("v", query.param("uis"));
        assertEquals("[r1|Near|7|1|0, r2|Far|8|0|0]",
                rows("SELECT id, name, segment_id, priority, monitored FROM geofenceRegions ORDER BY id").toString());
        assertEquals("[b1|f7826da6-4fa2-4e98-8024-bc5b71e0893e|1|2]",
                rows("SELECT id, guid, major, minor FROM geofenceBeacons").toString());
        assertEquals("[enable]", rows("SELECT type FROM geofenceEvents").toString());
        idleUntil(() -> alarmActions().contains("geofence_query_request"), 20000);
        List<String> actions = alarmActions();
        assertTrue(actions.toString(), actions.contains("geofence_sort_request"));
        assertTrue(actions.toString(), actions.contains("geofence_dispatch_events_request"));
        // The location sampler stored the fix it found for the SDK.
        idleUntil(() -> VerveAdSDK.getSettingsStore(app).getLocationProxySettings(app).hasLocLong(false), 20000);
        assertEquals(String.valueOf(LNG), VerveAdSDK.getSettingsStore(app).getLocationProxySettings(app).getLocLong(false));
    }

    @Test
    public void anInvalidRegionFailsTheQueryAndKeepsTheStoredRegions() throws Exception {
        locationOn(true);
        startEngine();
        idleUntil(() -> alarmActions().contains("geofence_query_request"), 20000);

        // A region without a radius is refused: the whole answer is dropped and the query comes again.
        geofence.region("r3", "Zero", 40.72, -74.0, 0f, 1, 0);
        fireAlarm("geofence_query_request");
        runStartedService();
        idleUntil(() -> server.requests("/geofence/waypoints").size() == 2, 20000);
        idleUntil(() -> alarmActions().contains("geofence_query_request"), 20000);
        assertEquals("[r1, r2]", rows("SELECT id FROM geofenceRegions ORDER BY id").toString());
    }

    @Test
    public void aTransitionIsSavedPostedAndCleared() throws Exception {
        locationOn(true);
        startEngine();

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "r1");
        idleUntil(() -> count("geofenceEvents") == 2, 20000);
        assertEquals("[enable|null, enter|r1]", rows("SELECT type, monitored_id FROM geofenceEvents ORDER BY id").toString());

        fireAlarm("geofence_dispatch_events_request");
        runStartedService();
        idleUntil(() -> count("geofenceEvents") == 0, 20000);
        List<JSONObject> posted = geofence.events();
        assertEquals(2, posted.size());
        assertEquals("enable", posted.get(0).getString("type"));
        JSONObject enter = posted.get(1);
        assertEquals("enter", enter.getString("type"));
        assertEquals("region", enter.getString("monitored"));
        assertEquals("r1", enter.getString("id"));
        assertEquals("Near", enter.getString("name"));
        assertEquals(7, enter.getInt("segment_id"));
        assertTrue(enter.getString("eventtime"), enter.getString("eventtime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void aFailedPostKeepsTheEvents() throws Exception {
        locationOn(true);
        startEngine();
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "r2");
        idleUntil(() -> count("geofenceEvents") == 2, 20000);

        server.answerError("/geofence/events", 500);
        fireAlarm("geofence_dispatch_events_request");
        runStartedService();
        idleUntil(() -> !server.requests("/geofence/events").isEmpty(), 20000);
        Thread.sleep(300);
        assertEquals("[enable|null, exit|r2]", rows("SELECT type, monitored_id FROM geofenceEvents ORDER BY id").toString());
        assertTrue(geofence.events().isEmpty());
    }

    @Test
    public void aTransitionOfAnotherKindIsNotSaved() throws Exception {
        locationOn(true);
        startEngine();

        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "r1");
        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        Thread.sleep(500);
        assertEquals("[enable]", rows("SELECT type FROM geofenceEvents").toString());
    }

    @Test
    public void afterBootTheReceiverSchedulesCollectionAndDeliveryAgain() throws Exception {
        locationOn(true);
        VerveAdSDK.getSettingsStore(app).getKeywordSettings(app).edit(app).setPartnerKeyword("partnerkw").commit();
        assertTrue(alarmActions().isEmpty());

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, VerveSupportReceiver.class);
        app.sendBroadcast(boot);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runStartedService();
        idleUntil(() -> alarmActions().contains("start_deliver") && alarmActions().contains("geofence_query_request"), 20000);
        assertTrue(alarmActions().toString(), alarmActions().contains("start_collect"));

        // The delivery alarm going off hands the delivery to the SDK's data job and sets the alarm again.
        fireAlarm("start_deliver");
        runStartedService();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        idleUntil(() -> jobs.getPendingJob(2009) != null, 20000);
        assertTrue(alarmActions().contains("start_deliver"));
    }

    @Test
    public void limitAdTrackingOnStopsTheAttribution() throws Exception {
        locationOn(true);
        startEngine();
        idleUntil(() -> alarmActions().contains("geofence_query_request"), 20000);

        // The location sampler sets its next request once its sampling window has closed.
        idleUntil(() -> alarmActions().contains("start_location_request"), 20000);

        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-id", true);
        fireAlarm("start_location_request");
        runStartedService();
        // The engine says it is disabled, posts what it kept and schedules nothing more.
        idleUntil(() -> geofence.events().size() == 2, 20000);
        assertEquals("disable", geofence.events().get(1).getString("type"));
        assertFalse(alarmActions().toString(), alarmActions().contains("geofence_query_request"));
        assertFalse(alarmActions().contains("geofence_dispatch_events_request"));
    }
}
