package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.concurrent.atomic.AtomicReference;

import localserver.ConfigServer;
import localserver.LocalServer;
import localserver.UploadServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The supplemental data jobs as the SDK's scheduler runs them: a collection job (its id is the
 * collector's type) keeps a payload of the sections the config enables, the delivery job (2009)
 * posts the kept payloads to the configured endpoint, here the upload stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    private Application app;
    private LocalServer server;
    private ConfigServer config;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        UploadServer.register(server, "/supp/");
        config = configServer(app, server)
                .section("general_config", "{\"mode\":\"on\"}")
                .section("battery_config", "{\"interval\":\"1 hour\"}");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The host starts the SDK, which downloads the config with the given supplemental data section. */
    private void start(String suppData) throws Exception {
        config.section("supp_data_config", suppData);
        initialize(app, "kw");
        assertTrue(runJob(1000));
    }

    private String suppData(String extra) {
        return "{\"enabled\":\"1\",\"endpoint\":\"" + server.url("/supp/") + "\",\"compression\":\"none\"" + extra + "}";
    }

    /** Runs the job as the SDK does (AdPoller, AdJobScheduler) and returns what the runner reports. */
    private boolean runJob(int jobId) throws InterruptedException {
        AtomicReference<Boolean> finished = new AtomicReference<>();
        new JobRunner(app, finished::set).scheduleJobNow(jobId);
        idleUntil(() -> finished.get() != null, 20000);
        return finished.get();
    }

    private int kept() {
        return app.getSharedPreferences("verve_payloads", Context.MODE_PRIVATE).getAll().size();
    }

    @Test
    public void theBatteryJobKeepsAPayloadAndTheDeliveryJobPostsIt() throws Exception {
        start(suppData(""));
        assertTrue(runJob(2000));
        assertEquals(1, kept());
        assertTrue(server.requests("/supp/").isEmpty());

        assertTrue(runJob(2009));
        LocalServer.Request upload = server.requests("/supp/").get(0);
        assertEquals("POST", upload.method);
        JSONObject battery = new JSONObject(upload.text()).getJSONArray("battery").getJSONObject(0);
        assertEquals("cu", battery.getString("chargeState"));
        assertEquals("74.0", battery.getString("batteryLevel"));
        assertEquals("0", battery.getString("powerSave"));
        assertEquals(String.valueOf(VerveAdSDK.getStoredSessionTime(app)), battery.getString("sessionID"));
        assertEquals(0, kept());
    }
}
