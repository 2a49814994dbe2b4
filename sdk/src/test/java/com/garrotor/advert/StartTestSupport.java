package com.garrotor.advert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrotor.advert.permissions.RequestPermissionActivity;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import localserver.ConfigServer;
import localserver.LocalServer;

/**
 * What the start tests share: a fresh SDK for each test (its process-wide state is reset, as in a
 * new process), the host's initialize call waited for, and the config stand-in the SDK is pointed at.
 */
final class StartTestSupport {

    private StartTestSupport() {
    }

    /** Forgets what an earlier test's initialize left in the SDK's static fields. */
    static void resetSdk() throws Exception {
        for (String name : new String[]{"instance", "contextRef", "settingsStore", "cachedMode", "partnerKeyword", "lifecycleTracker"}) {
            Field field = VerveAdSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field logLevelSet = VerveAdSDK.class.getDeclaredField("logLevelSet");
        logLevelSet.setAccessible(true);
        logLevelSet.set(null, false);
        Field first = VerveAdSDK.class.getDeclaredField("firstAppStateNotified");
        first.setAccessible(true);
        first.set(null, true);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in " + timeoutMs + " ms", condition.getAsBoolean());
    }

    /**
     * The SDK's start asks for the location permission from its own threads once its first activity
     * is up: waits for that start and takes it (and any start before it) off the list, so the test
     * sees only the starts of what it does.
     */
    static void dropPermissionRequest(Activity activity) throws InterruptedException {
        boolean[] asked = {false};
        idleUntil(() -> {
            for (Intent intent; !asked[0] && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                asked[0] = intent.getComponent() != null
                        && RequestPermissionActivity.class.getName().equals(intent.getComponent().getClassName());
            }
            return asked[0];
        }, 20000);
    }

    /** The host's call, waited for until the listener is told. */
    static VerveAdSDK initialize(Application app, String partnerKeyword) throws InterruptedException {
        AtomicReference<VerveAdSDK> initialized = new AtomicReference<>();
        VerveAdSDK.initialize(app, partnerKeyword, initialized::set);
        idleUntil(() -> initialized.get() != null, 30000);
        return initialized.get();
    }

    /** Points the SDK's configuration endpoint setting at the stand-in's config path. */
    static ConfigServer configServer(Application app, LocalServer server) {
        ConfigServer config = ConfigServer.register(server, "/config");
        VerveAdSDK.getSettingsStore(app).getEndpointSettings(app).edit(app)
                .setEndpoint(server.url("/config?noEnc=1")).commit();
        return config;
    }
}
