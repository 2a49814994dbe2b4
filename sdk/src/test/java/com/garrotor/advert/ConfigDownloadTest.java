package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.prefs.PrefsStore;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import localserver.ConfigServer;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The configuration job (1000) as the SDK runs it: a JobRunner of the initialized SDK asks the
 * config stand-in, which the stored configuration endpoint setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadTest {

    private Application app;
    private LocalServer server;
    private ConfigServer config;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        config = configServer(app, server)
                .section("log_config", "{\"level\":\"warning\"}")
                .section("general_config", "{\"mode\":\"on\"}")
                .section("ads_config", "{\"display_base_url\":\"" + server.url("/banner") + "\",\"video_base_url\":\"" + server.url("/vast") + "\"}")
                .section("template_base_url_config", "{\"url\":\"" + server.url("/content") + "\"}")
                .section("settings_config", "{\"interval\":\"2 hours\"}")
                .section("refresh_config", "{\"interval\":\"12 hours\"}")
                .section("supp_data_config", "{\"triggers\":{\"wifi\":{\"enabled\":\"1\",\"interval\":\"15 min\"}}}");
    }

    @After
    public void tearDown() {
        server.close();
        VerveLog.setLogLevel(Log.ERROR);
    }

    /** Runs job 1000 as the SDK's scheduler does and returns what the runner reports. */
    private boolean runConfigJob() throws InterruptedException {
        AtomicReference<Boolean> finished = new AtomicReference<>();
        new JobRunner(app, finished::set).scheduleJobNow(1000);
        idleUntil(() -> finished.get() != null, 15000);
        return finished.get();
    }

    private String stored() {
        return VerveAdSDK.getSettingsStore(app).getRequestSettings(app).getResultKey();
    }

    /** A new process: the SDK's statics and the preference files' in-memory copies are gone. */
    private void restartProcess() throws Exception {
        StartTestSupport.resetSdk();
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        ReflectionHelpers.setStaticField(Class.forName("com.garrotor.advert.prefs.SettingsBase"), "keyCache", null);
        ReflectionHelpers.setStaticField(Class.forName("com.garrotor.advert.prefs.SettingsBase"), "keyMapper", null);
        ReflectionHelpers.setStaticField(Class.forName("com.garrotor.advert.collector.CipherProvider"), "sessionSeed", null);
    }

    @Test
    public void theDownloadAsksWithTheBuiltQueryStoresTheAnswerAndItsValuesTakeEffect() throws Exception {
        initialize(app, "partner-kw");

        assertTrue(runConfigJob());

        LocalServer.Request request = server.requests("/config").get(0);
        assertEquals("android", request.param("platform"));
        assertEquals(Build.VERSION.RELEASE, request.param("osVersion"));
        assertEquals(Locale.getDefault().getCountry(), request.param("region"));
        assertEquals("3.8.2", request.param("sdkVersion"));
        assertEquals(app.getPackageName(), request.param("bundleID"));
        assertEquals("partner-kw", request.param("partnerKeyword"));
        assertEquals("1", request.param("sn"));
        assertEquals("1", request.param("noEnc"));
        assertEquals(config.body(), stored());

        ConfigSet held = VerveAdSDK.getConfig(app);
        assertEquals(Log.WARN, VerveLog.getLogLevel());
        assertEquals(server.url("/banner"), held.getAdEndpoint().getUrl());
        assertEquals(server.url("/content/"), held.getContentEndpoint().getUrl());
        assertEquals(VerveAdSDK.MODE_ON, held.getQuota().getMode());
        assertEquals(2 * 3600_000L, held.getPlayer().getInterval());
        assertEquals(12 * 3600_000L, held.getRefreshSettings().getRefreshInterval());
        assertTrue(held.getTriggers().wifi.isEnabled());
        assertEquals(15 * 60_000L, held.getWifiTrigger().getDelay());
    }

    @Test
    public void theStoredConfigServesTheNextStartAndAnIdenticalAnswerIsNotAppliedAgain() throws Exception {
        initialize(app, "partner-kw");
        assertTrue(runConfigJob());

        restartProcess();
        initialize(app, "partner-kw");
        ConfigSet held = VerveAdSDK.getConfig(app);
        assertEquals(server.url("/banner"), held.getAdEndpoint().getUrl());
        assertEquals(1, server.requests("/config").size());

        // The same bytes again: a success, but nothing is saved or handed to the SDK.
        assertTrue(runConfigJob());
        assertEquals(2, server.requests("/config").size());
        assertSame(held, VerveAdSDK.getConfig(app));
    }

    @Test
    public void anErrorStatusBrokenJsonOrAKeyWordTwiceIsRefusedAndTheOldConfigStays() throws Exception {
        initialize(app, "partner-kw");
        assertTrue(runConfigJob());
        String before = stored();
        ConfigSet held = VerveAdSDK.getConfig(app);

        config.section("log_config", "{\"level\":\"error\"}").status(3, "partner keyword unknown");
        assertFalse(runConfigJob());
        config.status(0, "success").raw("{\"status\":{\"code\":0,\"message\":\"success\"},\"configs\":{\"log_config\":{\"level\":\"error\"}}");
        assertFalse(runConfigJob());
        config.raw("{\"status\":{\"code\":0,\"message\":\"success\"},\"configs\":{\"log_config\":{\"level\":\"error\"},\"log_config\":{\"level\":\"info\"}}}");
        assertFalse(runConfigJob());

        assertEquals(4, server.requests("/config").size());
        assertEquals(before, stored());
        assertSame(held, VerveAdSDK.getConfig(app));
        assertEquals(Log.WARN, VerveLog.getLogLevel());
    }

    @Test
    public void aNumberInAListOfNamesIsSkippedAndTheRestOfTheAnswerTakesEffect() throws Exception {
        config.section("cellular_network_config", "{\"tier_0\":[\"EDGE\",2,\"GPRS\"]}");
        initialize(app, "partner-kw");

        assertTrue(runConfigJob());

        assertEquals(config.body(), stored());
        assertEquals(Arrays.asList("EDGE", "GPRS"), VerveAdSDK.getConfig(app).getCellular().getTier0Networks());
        assertEquals(Log.WARN, VerveLog.getLogLevel());
    }

    @Test
    public void withNoStoredConfigAndNoServerTheBuiltInFallbackIsUsed() throws Exception {
        server.close();
        initialize(app, "partner-kw");

        assertFalse(runConfigJob());

        assertNull(stored());
        ConfigSet held = VerveAdSDK.getConfig(app);
        assertEquals(-1, held.getQuota().getMode());
        assertEquals("http://ads.example/banner", held.getAdEndpoint().getUrl());
        assertEquals("https://adsdk.sdkvendor.example/", held.getBuffer().getEndpoint());
    }

    @Test
    public void aNewAdEndpointKeepsTheStoredPartnerKeywordOnTheViewsShown() throws Exception {
        initialize(app, "partner-kw");
        AdView adView = new AdView(Robolectric.buildActivity(Activity.class).setup().get());
        idleUntil(() -> ReflectionHelpers.getField(adView, "adApi") != null, 10000);

        // What a config with another display_base_url does to each view shown (updateBaseUrl).
        adView.setBaseUrl(server.url("/banner2"));

        VerveAdApi api = ReflectionHelpers.getField(adView, "adApi");
        assertEquals(server.url("/banner2?b=partner-kw"), api.getBaseAdUrl());
    }

    @Test
    public void aLogLevelTheHostSetWinsOverTheConfigs() throws Exception {
        initialize(app, "partner-kw").setLogPrintLevel(Log.INFO);

        assertTrue(runConfigJob());

        assertEquals(Log.WARN, VerveAdSDK.getConfig(app).getLogConfig().getLogLevel());
        assertEquals(Log.INFO, VerveLog.getLogLevel());
    }
}
