package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.prefs.PrefsStore;

import java.time.Duration;
import java.util.TimeZone;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        idleUntil(() -> finished.get() != null, 30000);
        return finished.get();
    }

    private int kept() {
        return app.getSharedPreferences("verve_payloads", Context.MODE_PRIVATE).getAll().size();
    }

    /** The collectors' intervals have passed. */
    private void hourPassed() {
        app.getSharedPreferences("verve_collect_times", Context.MODE_PRIVATE).edit().clear().commit();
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

    @Test
    public void aFailedDeliveryIsKeptAndRecordedTheNextOneReportsTheRecordAndAfterMaxAttemptsTheDataIsDropped() throws Exception {
        UploadServer.register(server, "/supp-error/");
        config.section("supp_data_error_config", "{\"enabled\":\"1\",\"endpoint\":\"" + server.url("/supp-error/") + "\"}");
        start(suppData(",\"max_attempts\":\"2\""));
        assertTrue(runJob(2000));
        server.answerError("/supp/", 503);

        assertFalse(runJob(2009));
        assertEquals(1, kept());
        assertEquals(1, VerveAdSDK.getSettingsStore(app).getPayloadManagerSettings(app).getDeliveryFailCount());
        JSONObject record = new JSONArray(VerveAdSDK.getSettingsStore(app).getPayloadFailDataSettings(app).getPayloadFailData()).getJSONObject(0);
        assertEquals("1/2", record.getString("attemptNumber"));
        assertEquals(503, record.getInt("statusCode"));

        // The server is back: the kept payload goes out, then the record of the failure.
        server.answerError("/supp/", 0);
        assertTrue(runJob(2009));
        assertEquals(1, new JSONObject(server.requests("/supp/").get(1).text()).getJSONArray("battery").length());
        idleUntil(() -> !server.requests("/supp-error/").isEmpty(), 30000);
        LocalServer.Request report = server.requests("/supp-error/").get(0);
        assertEquals(app.getPackageName(), report.param("bundleID"));
        JSONObject sent = new JSONObject(report.text());
        assertEquals("1/2", sent.getJSONArray("payload").getJSONObject(0).getString("attemptNumber"));
        assertEquals(app.getPackageName(), sent.getJSONObject("app").getString("id"));
        assertEquals("[]", VerveAdSDK.getSettingsStore(app).getPayloadFailDataSettings(app).getPayloadFailData());
        assertEquals(0, VerveAdSDK.getSettingsStore(app).getPayloadManagerSettings(app).getDeliveryFailCount());

        // Two failures in a row: the second drops what was kept.
        hourPassed();
        assertTrue(runJob(2000));
        server.answerError("/supp/", 500);
        assertFalse(runJob(2009));
        assertEquals(1, kept());
        assertFalse(runJob(2009));
        assertEquals(0, kept());
        assertEquals(0, VerveAdSDK.getSettingsStore(app).getPayloadManagerSettings(app).getDeliveryFailCount());
    }

    @Test
    public void eachCollectorJobKeepsTheValuesOfItsSectionTheConfigIncludes() throws Exception {
        config.section("demographics_config", "{\"interval\":\"1 hour\"}")
                .section("application_details_config", "{\"interval\":\"1 hour\"}");
        start(suppData(",\"include\":[\"battery_chargeState\",\"device\",\"settings\",\"demographics\",\"applicationDetails\"],"
                + "\"exclude\":[\"device_deviceModel\"]"));
        VerveAdSDK.instance().setUserDemographics(app, VWUserDemographicsBuilder.create(app).age(34).gender(VWGender.FEMALE)
                .other("club", "gold").build());
        for (int job : new int[]{2000, 2001, 2002, 2005, 2006}) {
            assertTrue("job " + job, runJob(job));
        }
        assertTrue(runJob(2009));

        JSONObject body = new JSONObject(server.requests("/supp/").get(0).text());
        JSONObject battery = body.getJSONArray("battery").getJSONObject(0);
        assertEquals("cu", battery.getString("chargeState"));
        assertEquals("N/A", battery.getString("batteryLevel"));
        JSONObject device = body.getJSONArray("device").getJSONObject(0);
        assertEquals(Build.VERSION.RELEASE, device.getString("osVersion"));
        assertEquals("N/A", device.getString("deviceModel"));
        JSONObject settings = body.getJSONArray("settings").getJSONObject(0);
        assertEquals(TimeZone.getDefault().getID(), settings.getString("timezone"));
        assertEquals("0", settings.getString("fineLocation"));
        JSONObject demographics = body.getJSONArray("demographics").getJSONObject(0);
        assertEquals("34", demographics.getString("age"));
        assertEquals("Female", demographics.getString("gender"));
        assertEquals("gold", demographics.getJSONArray("pairs").getJSONObject(0).getString("club"));
        assertEquals("on", body.getJSONArray("applicationDetails").getJSONObject(0).getString("batteryOptimization"));
    }

    @Test
    public void aCollectorRunsOnlyWithItsSectionOnItsIntervalPassedAndANonZeroInterval() throws Exception {
        start(suppData(",\"exclude\":[\"battery\"]"));
        assertFalse(runJob(2000));
        assertEquals(0, kept());

        config.section("supp_data_config", suppData(""));
        assertTrue(runJob(1000));
        assertTrue(runJob(2000));
        assertFalse("the hour has not passed", runJob(2000));
        hourPassed();
        assertTrue(runJob(2000));
        // Demographics are collected every 0 ms by default: never. Job 2003 has no collector.
        assertFalse(runJob(2005));
        assertFalse(runJob(2003));
        assertEquals(1, kept());
    }

    @Test
    public void requestTimesAreRecordedWhileTheConfigAsksForThemAndTheStatisticsJobReportsThemOnce() throws Exception {
        config.section("network_statistics_config", "{\"interval\":\"1 hour\"}");
        // Compressed by default.
        start("{\"enabled\":\"1\",\"endpoint\":\"" + server.url("/supp/") + "\"}");
        // The download ran under the built-in config, which records nothing; the next one is timed.
        assertFalse(runJob(2008));
        assertTrue(runJob(1000));
        assertTrue(runJob(2008));
        hourPassed();
        assertFalse("reported statistics are cleared", runJob(2008));

        assertTrue(runJob(2009));
        assertEquals("gzip", server.requests("/supp/").get(0).header("content-encoding"));
        JSONObject item = new JSONObject(server.requests("/supp/").get(0).text())
                .getJSONArray("networkStatistics").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("Configuration Call", item.getString("endpoint"));
        assertEquals("http", item.getString("protocol"));
        assertEquals(NetworkSession.detectNetworkType(app).toString(), item.getString("networkType"));
        assertEquals("1", item.getString("count"));
        assertEquals(item.getString("min"), item.getString("max"));
    }

    @Test
    public void atTheFirstActivityTheReadyTriggerRunsItsCollectionJobAndIsScheduledAgain() throws Exception {
        config.section("supp_data_config", suppData(",\"triggers\":{\"wifi\":{\"enabled\":\"1\",\"interval\":\"15 min\"}}"));
        initialize(app, "kw");
        Robolectric.buildActivity(Activity.class).setup();
        idleUntil(() -> kept() == 1, 30000);
        String entry = String.valueOf(app.getSharedPreferences("verve_payloads", Context.MODE_PRIVATE).getAll().values().iterator().next());
        assertEquals("battery", new JSONObject(entry).getString("name"));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        idleUntil(() -> scheduler.getPendingJob(2000) != null, 30000);
    }

    @Test
    public void aSessionOfTheAppIsKeptOnceTheNextOneBeginsAndGoesWithTheDelivery() throws Exception {
        start(suppData(",\"include\":[\"sessions\"]"));
        PrefsStore store = VerveAdSDK.getSettingsStore(app);
        long started = System.currentTimeMillis() / 1000L;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 2; i++) {
            idleUntil(() -> !"0".equals(store.session(app).getTimestamp()), 30000);
            // All activities stopped: the app goes idle after 3 s and the collector updates.
            activity.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            idleUntil(() -> "0".equals(store.session(app).getTimestamp()), 30000);
            if (i == 0) {
                Thread.sleep(500);
                assertEquals("the session is still the current one", 0, kept());
                activity.restart().resume();
            }
        }
        idleUntil(() -> kept() == 1, 30000);

        assertTrue(runJob(2009));
        JSONObject session = new JSONObject(server.requests("/supp/").get(0).text()).getJSONArray("sessions").getJSONObject(0);
        assertTrue(Long.parseLong(session.getString("sessionID")) >= started);
        assertTrue(Long.parseLong(session.getString("end")) >= Long.parseLong(session.getString("start")));
    }

    @Test
    public void turningTheSdkOffDeliversWhatWasKeptFirst() throws Exception {
        // A config without a mode lets the host switch the SDK.
        config.section("general_config", null);
        start(suppData(""));
        assertTrue(runJob(2000));
        VerveAdSDK.instance().setMode(app, VerveAdSDK.MODE_OFF);
        idleUntil(() -> !server.requests("/supp/").isEmpty(), 30000);
        assertEquals(1, new JSONObject(server.requests("/supp/").get(0).text()).getJSONArray("battery").length());
        idleUntil(() -> kept() == 0, 30000);
    }
}
