package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.gimbal.GimbalSettings;
import com.gimbal.android.Beacon;
import com.gimbal.android.BeaconSighting;
import com.gimbal.android.Place;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.ConfigServer;
import localserver.LocalServer;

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

/**
 * Gimbal place visits and beacon sightings as the attribution engine runs them: the configuration's
 * gimbal_config (proximity on, the app's Gimbal key) makes the support service start Gimbal through
 * GimbalWrapper; the Gimbal SDK (the stand-in) reports visits and sightings to the SDK's place
 * listener, and the events are saved in geofencing.db with the source "gimbal". The test plays the
 * system (the started service), the device (Bluetooth LE on, Play services present or not) and the
 * Gimbal SDK's detections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GimbalAttributionTest.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class GimbalAttributionTest {

    private static final String KEY = "6f1d2c4e-8a3b-4c5d-9e7f-0a1b2c3d4e5f";
    private static final String DOOR = "c0ffee00-1234-4abc-8def-001122334455";

    /** The device's Play services: present unless a test says otherwise. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        static volatile int status;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return status;
        }
    }

    private Application app;
    private LocalServer server;
    private ConfigServer config;
    private ServiceController<VerveSupportService> support;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        // A new process: no database helper left from an earlier test.
        Field helper = Class.forName("com.garrotor.advert.adattribution.GeofenceDatabaseHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((android.database.sqlite.SQLiteOpenHelper) helper.get(null)).close();
            helper.set(null, null);
        }
        PlayServices.status = ConnectionResult.SUCCESS;
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        config = configServer(app, server);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WAKE_LOCK);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("GIMBAL_STARTED");
        filter.addAction("GIMBAL_NOT_SUPPORTED");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        if (support != null) {
            support.destroy();
        }
        PlaceManager.getInstance().stopMonitoring();
        server.close();
    }

    /** The SDK started; the support service it starts applies the configuration it fetches. */
    private void startEngine(String gimbalConfig) throws Exception {
        config.section("gimbal_config", gimbalConfig);
        initialize(app, "partnerkw");
        List<Intent> found = new ArrayList<>();
        idleUntil(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && VerveSupportService.class.getName().equals(intent.getComponent().getClassName())) {
                found.add(intent);
            }
            return !found.isEmpty();
        }, 20000);
        support = Robolectric.buildService(VerveSupportService.class, found.get(0)).create();
        support.withIntent(found.get(0)).startCommand(0, 1);
        idleUntil(() -> !server.requests("/config").isEmpty(), 20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> events() {
        List<String> rows = new ArrayList<>();
        if (!app.getDatabasePath("geofencing.db").exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("geofencing.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT type, monitored, monitored_id, external_source, external_name FROM geofenceEvents"
                + " WHERE external_source IS NOT NULL ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|"
                        + cursor.getString(3) + "|" + cursor.getString(4));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    @Test
    public void aPlaceVisitAndABeaconSightingAreSavedAsGimbalEnterAndExit() throws Exception {
        startEngine("{\"proximity\":\"1\",\"appid\":\"" + KEY + "\"}");
        idleUntil(() -> PlaceManager.getInstance().isMonitoring(), 20000);
        assertTrue(broadcasts.contains("GIMBAL_STARTED"));

        Visit visit = new Visit(new Place("place-7", "Main Street Store"), System.currentTimeMillis(), 0);
        PlaceManager.getInstance().reportVisitStart(visit);
        idleUntil(() -> events().size() == 1, 10000);
        PlaceManager.getInstance().reportVisitEnd(visit);
        idleUntil(() -> events().size() == 2, 10000);
        // Sightings count once the place listener has listened for 5 s; the door was seen 59 s ago.
        Thread.sleep(5000);
        PlaceManager.getInstance().reportBeaconSighting(new BeaconSighting(new Beacon(DOOR, "Door"), System.currentTimeMillis() - 59000),
                Collections.singletonList(visit));
        idleUntil(() -> events().size() == 3, 10000);
        // Not seen again: a minute after it was seen, the next check exits it.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idleUntil(() -> events().size() == 4, 10000);

        assertEquals("[enter|place|place-7|gimbal|Main Street Store, exit|place|place-7|gimbal|Main Street Store, "
                + "enter|beacon|" + DOOR + "|gimbal|Door, exit|beacon|" + DOOR + "|gimbal|Door]", events().toString());
    }

    @Test
    public void aGimbalKeyThatIsNoUuidStartsNoGimbal() throws Exception {
        startEngine("{\"proximity\":\"1\",\"appid\":\"my-gimbal-key\"}");
        // The engine has the configuration's key.
        idleUntil(() -> "my-gimbal-key".equals(GimbalSettings.getGimbalAPIKey(app)), 20000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertFalse(broadcasts.contains("GIMBAL_STARTED"));
        PlaceManager.getInstance().reportVisitStart(new Visit(new Place("place-7", "Main Street Store"), System.currentTimeMillis(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events().isEmpty());
    }

    @Test
    public void withoutPlayServicesGimbalIsReportedNotSupportedAndDoesNotStart() throws Exception {
        PlayServices.status = ConnectionResult.SERVICE_MISSING;
        startEngine("{\"proximity\":\"1\",\"appid\":\"" + KEY + "\"}");
        idleUntil(() -> broadcasts.contains("GIMBAL_NOT_SUPPORTED"), 20000);

        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertFalse(broadcasts.contains("GIMBAL_STARTED"));
    }
}
