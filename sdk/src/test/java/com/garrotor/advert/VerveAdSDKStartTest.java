package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.garrotor.advert.demographics.VWAgeRange;
import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.prefs.PrefsStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The SDK's start as a host app runs it: VerveAdSDK.initialize from the Application, the SDK
 * mode, the privacy string and demographics, the app going to the foreground and back, and the
 * version check's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class VerveAdSDKStartTest {

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        ShadowLog.reset();
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.close();
        ShadowPausedAsyncTask.overrideExecutor(null);
        VerveLog.setLogLevel(Log.ERROR);
    }

    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    private Object sdkField(VerveAdSDK sdk, String name) throws Exception {
        Field field = VerveAdSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(sdk);
    }

    @Test
    public void initializeWithKeywordStartsTheSdkOnceAndKeepsTheKeyword() throws Exception {
        configServer(app, server);
        VerveAdSDK sdk = initialize(app, "partner-kw");

        assertSame(sdk, VerveAdSDK.instance());
        assertTrue(VerveAdSDK.isInitialized(app));
        assertTrue(VerveAdSDK.isOn(app));
        assertEquals("3.8.2", VerveAdSDK.sdkVersion());
        PrefsStore store = VerveAdSDK.getSettingsStore(app);
        assertEquals("partner-kw", store.getKeywordSettings(app).getPartnerKeyword());
        assertEquals(VerveAdSDK.MODE_ON, store.settings(app).getValue());

        // A second initialize reports the instance there is and stores nothing new.
        sdk.setLogPrintLevel(Log.INFO);
        AtomicReference<VerveAdSDK> again = new AtomicReference<>();
        VerveAdSDK.initialize(app, "other-kw", again::set);
        idleUntil(() -> again.get() != null, 30000);
        assertSame(sdk, again.get());
        assertTrue(logged("VerveAdSdk").contains(app.getString(R.string.info_sdkAlreadyInitialized)));
        assertEquals("partner-kw", store.getKeywordSettings(app).getPartnerKeyword());
    }

    @Test
    public void initializeWithoutAnyKeywordLogsTheErrorAndStoresNone() throws Exception {
        VerveAdSDK sdk = initialize(app, "");

        assertTrue(logged("VerveAdSDK").contains(app.getString(R.string.error_partnerKeywordEmpty)));
        assertNull(VerveAdSDK.getSettingsStore(app).getKeywordSettings(app).getPartnerKeyword());
        assertSame(sdk, VerveAdSDK.instance());
    }

    @Test
    public void instanceBeforeInitializeThrows() {
        try {
            VerveAdSDK.instance();
            throw new AssertionError("instance() returned without an initialized SDK");
        } catch (IllegalStateException expected) {
            // the "not initialised" contract its callers rely on
        }
    }

    @Test
    public void aStoredModeWinsOverTheModeALaterInitializePasses() throws Exception {
        AtomicReference<VerveAdSDK> first = new AtomicReference<>();
        VerveAdSDK.initialize(app, "kw", VerveAdSDK.MODE_OFF, first::set);
        idleUntil(() -> first.get() != null, 30000);
        assertFalse(VerveAdSDK.isOn(app));
        assertEquals(VerveAdSDK.MODE_OFF, VerveAdSDK.getSettingsStore(app).settings(app).getValue());

        // The next start of the app asks for ON; the mode stored by the first one stays.
        StartTestSupport.resetSdk();
        initialize(app, "kw");
        assertFalse(VerveAdSDK.isOn(app));
        assertEquals(VerveAdSDK.MODE_OFF, VerveAdSDK.getSettingsStore(app).settings(app).getValue());
    }

    @Test
    public void withoutAStoredKeywordTheManifestMetaDataIsTheKeyword() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("verve_sdk_partner_keyword", "meta-kw");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        initialize(app, "");
        assertNull(VerveAdSDK.getSettingsStore(app).getKeywordSettings(app).getPartnerKeyword());
        assertEquals("meta-kw", ServiceUtils.getStoredPartnerKeyword(app));
    }

    @Test
    public void setModeOffStopsSessionsAndAdRequestsAndOnStartsThemAgain() throws Exception {
        configServer(app, server);
        VerveAdSDK sdk = initialize(app, "kw");
        PrefsStore store = VerveAdSDK.getSettingsStore(app);

        // The mode in effect again only warns.
        sdk.setLogPrintLevel(Log.WARN);
        sdk.setMode(app, VerveAdSDK.MODE_ON);
        assertTrue(logged("VerveAdSdk").contains(app.getString(R.string.warning_sdkSameModeSet)));

        sdk.setMode(app, VerveAdSDK.MODE_OFF);
        assertFalse(VerveAdSDK.isOn(app));
        idleUntil(() -> store.settings(app).getValue() == VerveAdSDK.MODE_OFF, 20000);
        idleUntil(() -> {
            try {
                return sdkField(sdk, "session") == null && sdkField(sdk, "lifecycleCallbacks") == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30000);

        // Off: an activity coming up starts no session, and an ad request is refused.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", store.session(app).getTimestamp());
        AtomicReference<AdError> refused = new AtomicReference<>();
        InterstitialAd interstitial = new InterstitialAd(activity.get());
        interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            public void onAdReady() { }
            public void onAdFailed(AdError adError) { refused.set(adError); }
            public void onNoAdReturned() { }
            public void onAdClosed() { }
        });
        interstitial.requestAd(new AdRequest());
        idleUntil(() -> refused.get() != null, 20000);
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        // On again: the next activity start is a session again.
        sdk.setMode(app, VerveAdSDK.MODE_ON);
        assertTrue(VerveAdSDK.isOn(app));
        idleUntil(() -> store.settings(app).getValue() == VerveAdSDK.MODE_ON, 20000);
        idleUntil(() -> {
            try {
                return sdkField(sdk, "lifecycleCallbacks") != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30000);
        activity.start();
        idleUntil(() -> !"0".equals(store.session(app).getTimestamp()), 20000);
    }

    @Test
    public void setModeIsRefusedWhileTheConfigFixesTheMode() throws Exception {
        ConfigServer config = configServer(app, server);
        config.section("general_config", "{\"mode\":\"on\"}");
        VerveAdSDK sdk = initialize(app, "kw");
        sdk.setLogPrintLevel(Log.WARN);

        // The first activity brings the SDK's session up, which loads the config from the stand-in.
        Robolectric.buildActivity(Activity.class).setup();
        idleUntil(() -> VerveAdSDK.getConfig(app).getQuota().getMode() == 1, 30000);
        assertTrue(server.requests("/config").size() >= 1);

        sdk.setMode(app, VerveAdSDK.MODE_OFF);
        assertTrue(logged("VerveAdSdk").contains(app.getString(R.string.warning_mode_change_not_allowed)));
        assertTrue(VerveAdSDK.isOn(app));
        assertEquals(VerveAdSDK.MODE_ON, VerveAdSDK.getSettingsStore(app).settings(app).getValue());
    }

    @Test
    public void aConfigThatTurnsTheSdkOffEndsItsSession() throws Exception {
        ConfigServer config = configServer(app, server);
        config.section("general_config", "{\"mode\":\"off\"}");
        VerveAdSDK sdk = initialize(app, "kw");
        assertTrue(VerveAdSDK.isOn(app));

        // The first activity brings the session up; its config load turns the SDK off.
        Robolectric.buildActivity(Activity.class).setup();
        idleUntil(() -> VerveAdSDK.getConfig(app).getQuota().getMode() == 0, 30000);
        assertFalse(VerveAdSDK.isOn(app));
        idleUntil(() -> {
            try {
                return sdkField(sdk, "session") == null && sdkField(sdk, "lifecycleCallbacks") == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30000);
    }

    @Test
    public void iabUsPrivacyStringIsSetReadAndRemoved() throws Exception {
        initialize(app, "kw");

        VerveAdSDK.setIABUSPrivacyString(app, "1YNN");
        assertEquals("1YNN", VerveAdSDK.getIABUSPrivacyString(app));
        assertEquals("1YNN", VerveAdSDK.getSettingsStore(app).settings(app).getPrivacyString());

        VerveAdSDK.removeIABUSPrivacyString(app);
        assertNull(VerveAdSDK.getIABUSPrivacyString(app));
        assertNull(VerveAdSDK.getSettingsStore(app).settings(app).getPrivacyString());
    }

    @Test
    public void userDemographicsAreKeptOnlyForAnAdult() throws Exception {
        VerveAdSDK sdk = initialize(app, "kw");

        sdk.setUserDemographics(app, VWUserDemographicsBuilder.create(app).age(34).gender(VWGender.FEMALE).build());
        idleUntil(() -> VerveAdSDK.getSettingsStore(app).demographics(app).getValue().getAge() == 34, 20000);
        assertEquals(VWGender.FEMALE, sdk.getUserDemographicsInternal(app).getGender());

        sdk.setUserDemographics(app, VWUserDemographicsBuilder.create(app).ageRange(VWAgeRange.UNDER_13).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(34, sdk.getUserDemographicsInternal(app).getAge());
        assertEquals(34, VerveAdSDK.getSettingsStore(app).demographics(app).getValue().getAge());
    }

    @Test
    public void foregroundWritesTheSessionTimeAndIdleClearsItAndTheAppStateIsToldFirstOnce() throws Exception {
        configServer(app, server);
        VerveAdSDK sdk = initialize(app, "kw");
        List<Boolean> told = new ArrayList<>();
        Method setListener = VerveAdSDK.class.getDeclaredMethod("setAppStateListener", AppStateListener.class);
        setListener.setAccessible(true);
        setListener.invoke(sdk, (AppStateListener) (activity, first) -> told.add(first));
        PrefsStore store = VerveAdSDK.getSettingsStore(app);

        long before = System.currentTimeMillis() / 1000L;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idleUntil(() -> !"0".equals(store.session(app).getTimestamp()), 20000);
        assertTrue(Long.parseLong(store.session(app).getTimestamp()) >= before);

        // All activities stopped: after the 3 s idle check the session time goes back to 0.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idleUntil(() -> "0".equals(store.session(app).getTimestamp()), 20000);

        activity.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, told.size());
        assertEquals(Boolean.TRUE, told.get(0));
        assertEquals(Boolean.FALSE, told.get(1));
    }

    @Test
    public void theVersionCheckRunsOnlyWhenItsSettingAllowsIt() throws Exception {
        List<Runnable> started = new ArrayList<>();
        Executor recorder = started::add;
        ShadowPausedAsyncTask.overrideExecutor(recorder);

        new VersionChecker().checkVersion(app);
        assertEquals(0, started.size());

        Bundle metaData = new Bundle();
        metaData.putBoolean("verve_sdk_version_check", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        new VersionChecker().checkVersion(app);
        assertEquals(1, started.size());
    }
}
