package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Cipher;

import localserver.LocalServer;
import localserver.UploadServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app details upload as the SDK runs it: once the config has come at the first activity, the
 * details are collected and posted, encrypted, to the app-info endpoint the config names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoUploadTest {

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        UploadServer.register(server, "/appinfo/");
        configServer(app, server)
                .section("general_config", "{\"mode\":\"on\"}")
                .section("analytics_application_details_config", "{\"endpoint\":\"" + server.url("/appinfo/") + "\"}");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The body as the server reads it: Base64 of the payload encrypted with the key of the app and partner. */
    private String decrypt(String body, String partnerKeyword) throws Exception {
        Class<?> provider = Class.forName("com.garrotor.advert.config.ConfigLoader$ConfigTask$DefaultCipherProvider");
        Cipher cipher = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callConstructor(provider), "createCipher",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, partnerKeyword));
        return new String(cipher.doFinal(Base64.decode(body, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    @Test
    public void theDetailsArePostedEncryptedOncePerAppVersion() throws Exception {
        initialize(app, "kw");
        Robolectric.buildActivity(Activity.class).setup();
        idleUntil(() -> !server.requests("/appinfo/").isEmpty(), 30000);
        LocalServer.Request upload = server.requests("/appinfo/").get(0);
        assertEquals("POST", upload.method);
        assertEquals("android", upload.param("platform"));
        assertEquals("kw", upload.param("partnerKeyword"));
        assertEquals(app.getPackageName(), upload.param("bundleID"));
        assertEquals("gzip", upload.header("content-encoding"));

        JSONObject details = new JSONObject(decrypt(upload.text(), "kw")).getJSONObject("application").getJSONObject("details");
        assertEquals("3.8.2", details.getString("sdkVersion"));
        assertEquals(String.valueOf(app.getApplicationInfo().targetSdkVersion), details.getString("targetAPILevel"));
        assertTrue(details.getJSONArray("progLanguages").toString().contains("Java"));

        // Sent for this version: the next sync sends nothing.
        AdSdkBase.syncAdvertisingState(app, VerveAdSDK.getConfig(app).getAppInfoConfig());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);
        assertEquals(1, server.requests("/appinfo/").size());
    }

    @Test
    public void anUploadTheServerAnswersWithAnErrorIsSentAgainAtTheNextSync() throws Exception {
        server.answerError("/appinfo/", 500);
        initialize(app, "kw");
        Robolectric.buildActivity(Activity.class).setup();
        // The outcome of the first upload is stored once the attempt is counted.
        idleUntil(() -> VerveAdSDK.getSettingsStore(app).getAnalyticsSettings(app).getRetryCount() > 0, 30000);

        AdSdkBase.syncAdvertisingState(app, VerveAdSDK.getConfig(app).getAppInfoConfig());
        idleUntil(() -> server.requests("/appinfo/").size() == 2, 10000);
    }
}
