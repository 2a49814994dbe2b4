package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garrotor.advert.adattribution.AdvAttributionSettings;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.beacon.BeaconService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.GeofenceServer;
import localserver.LocalServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * iBeacon regions monitored through altbeacon as the attribution engine runs them: the beacons of
 * the waypoints answer go to BeaconWrapper, which starts and binds BeaconService; altbeacon's
 * monitoring reports region enter and exit, and the events are saved in geofencing.db. The test
 * plays the system (the services the SDK starts and binds, Bluetooth switched off and on) and the
 * radio: altbeacon's monitoring status is handed the beacon a scan would have detected, and its
 * exit check runs as after a scan cycle that no longer saw it.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringTest {

    private static final String SHOP = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private static final String DESK = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private Application app;
    private LocalServer server;
    private GeofenceServer geofence;
    private ServiceController<VerveSupportService> support;
    private ServiceController<BeaconService> beacons;

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if ("instance".equals(name) && field.get(null) != null) {
            ((android.database.sqlite.SQLiteOpenHelper) field.get(null)).close();
        }
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        // A new process: no database helper or beacon manager left from an earlier test.
        setStatic(Class.forName("com.garrotor.advert.adattribution.GeofenceDatabaseHelper"), "instance", null);
        setStatic(BeaconManager.class, "sInstance", null);
        setStatic(MonitoringStatus.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        configServer(app, server);
        geofence = GeofenceServer.register(server, "/geofence");
        AdvAttributionSettings.setServerUrl(app, server.url("/geofence"));
        // The device: Bluetooth LE, switched on; the app holds the permissions it declares.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WAKE_LOCK);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis() - 60000);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        if (beacons != null) {
            beacons.destroy();
        }
        if (support != null) {
            support.destroy();
        }
        server.close();
    }

    /** The next service the SDK started, of the given class, run as the system runs it. */
    private Intent nextStarted(Class<?> type) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        idleUntil(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
                found.add(intent);
            }
            return !found.isEmpty();
        }, 20000);
        return found.get(0);
    }

    /** The system's BeaconService, created for the SDK's bind; the SDK's start reaches it. */
    private void beaconServiceReady() {
        beacons = Robolectric.buildService(BeaconService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                beacons.get().onBind(new Intent(app, BeaconService.class)));
    }

    /** The SDK started with location on; the engine's first query brings the shop's beacon. */
    private void startEngine() throws Exception {
        geofence.region("r1", "Near", 40.713, -74.006, 100f, 7, 1)
                .beacon("b1", "Shop", SHOP, 1, 2, 40.7, -74.0, 50f, 9, 0);
        beaconServiceReady();
        initialize(app, "partnerkw");
        Intent started = nextStarted(VerveSupportService.class);
        support = Robolectric.buildService(VerveSupportService.class, started).create();
        support.withIntent(started).startCommand(0, 1);
        beacons.withIntent(nextStarted(BeaconService.class)).startCommand(0, 1);
        idleUntil(() -> BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size() == 1, 10000);
    }

    /** A scan that saw the beacon with these identifiers. */
    private void detect(String uuid, int major, int minor) {
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(-60).setTxPower(-59).build();
        MonitoringStatus.getInstanceForApplication(app).updateNewlyInsideInRegionsContaining(beacon);
    }

    /** A scan cycle, once altbeacon's exit period has passed, that no longer saw any beacon. */
    private void scanCycleWithoutBeacons() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BeaconManager.getRegionExitPeriod() + 1000));
        MonitoringStatus.getInstanceForApplication(app).updateNewlyOutside();
    }

    private List<String> events() {
        List<String> rows = new ArrayList<>();
        if (!app.getDatabasePath("geofencing.db").exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("geofencing.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT type, external_source, external_id FROM geofenceEvents ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    private void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void theShopBeaconEnteredAndLeftIsSavedAsIBeaconEnterAndExit() throws Exception {
        startEngine();

        detect(SHOP, 1, 2);
        idleUntil(() -> events().size() == 2, 10000);
        scanCycleWithoutBeacons();
        idleUntil(() -> events().size() == 3, 10000);

        assertEquals("[enable|null|null, enter|iBeacon|" + SHOP + ", exit|iBeacon|" + SHOP + "]", events().toString());
    }

    @Test
    public void bluetoothOffLeavesTheBeaconAndStopsTheServiceAndBluetoothOnMonitorsItAgain() throws Exception {
        startEngine();
        detect(SHOP, 1, 2);
        idleUntil(() -> events().size() == 2, 10000);

        bluetooth(false);
        // The beacon entered is left, its region is no longer monitored and the service is stopped.
        idleUntil(() -> events().size() == 3, 10000);
        assertEquals("exit|iBeacon|" + SHOP, events().get(2));
        assertTrue(BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(BeaconService.class.getName(), stopped.getComponent().getClassName());
        beacons.destroy();
        beaconServiceReady();

        bluetooth(true);
        // The regions kept while Bluetooth was off are monitored again by a new service.
        beacons.withIntent(nextStarted(BeaconService.class)).startCommand(0, 1);
        idleUntil(() -> BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size() == 1, 10000);
        detect(SHOP, 1, 2);
        idleUntil(() -> events().size() == 4, 10000);
        assertEquals("enter|iBeacon|" + SHOP, events().get(3));
    }

    @Test
    public void withoutBluetoothPermissionTheEngineStopsAndPostsItsDisable() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        geofence.region("r1", "Near", 40.713, -74.006, 100f, 7, 1)
                .beacon("b1", "Shop", SHOP, 1, 2, 40.7, -74.0, 50f, 9, 0);
        beaconServiceReady();
        initialize(app, "partnerkw");
        Intent started = nextStarted(VerveSupportService.class);
        support = Robolectric.buildService(VerveSupportService.class, started).create();
        support.withIntent(started).startCommand(0, 1);
        idleUntil(() -> events().contains("enable|null|null"), 10000);

        // The system stops the support service: the engine ends, and its last dispatch says so.
        support.destroy();
        support = null;
        idleUntil(() -> geofence.events().size() == 2, 10000);
        assertEquals("disable", geofence.events().get(1).getString("type"));
    }

    /** The system firing the engine's next regions query: its alarm's broadcast, then the service it starts. */
    private void queryAgain() throws InterruptedException {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("geofence_query_request".equals(intent.getAction())) {
                app.sendBroadcast(intent);
                shadowOf(Looper.getMainLooper()).idle();
                support.withIntent(nextStarted(VerveSupportService.class)).startCommand(0, 2);
                return;
            }
        }
        throw new AssertionError("no regions query scheduled");
    }

    @Test
    public void aRegionsAnswerWithoutTheEnteredBeaconLeavesItAndMonitorsTheNewOne() throws Exception {
        startEngine();
        detect(SHOP, 1, 2);
        idleUntil(() -> events().size() == 2, 10000);

        // The next answer holds another beacon only.
        GeofenceServer.register(server, "/geofence").beacon("b2", "Desk", DESK, 3, 4, 40.7, -74.0, 50f, 9, 0);
        queryAgain();

        idleUntil(() -> events().size() == 3, 10000);
        assertEquals("exit|iBeacon|" + SHOP, events().get(2));
        idleUntil(() -> BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size() == 1
                && DESK.equals(BeaconManager.getInstanceForApplication(app).getMonitoredRegions().iterator().next().getId1().toString()), 10000);
    }
}
