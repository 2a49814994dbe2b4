package com.garrotor.advert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.ConfigServer;
import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the interstitial and splash tests share: a fresh SDK started on the config stand-in (its
 * process-wide state reset, as in a new process), the WebView engine's part, and waiting.
 */
final class FullscreenTestSupport {

    private FullscreenTestSupport() {
    }

    /**
     * The host's initialize call against the config stand-in, waited for, and its first activity,
     * whose coming to the foreground loads the config.
     */
    static ActivityController<Activity> startSdk(LocalServer server) throws Exception {
        for (String name : new String[]{"instance", "contextRef", "settingsStore", "cachedMode", "partnerKeyword", "lifecycleTracker"}) {
            Field field = VerveAdSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field first = VerveAdSDK.class.getDeclaredField("firstAppStateNotified");
        first.setAccessible(true);
        first.set(null, true);
        SplashAd.lastAdView = new java.lang.ref.WeakReference<>(null);
        InterstitialAd.lastAdView = null;
        Application app = RuntimeEnvironment.getApplication();
        // The config's ad endpoint is the ad stand-in, for ads made without an own VerveAdApi.
        ConfigServer.register(server, "/config")
                .section("ads_config", "{\"display_base_url\":\"" + server.url("/banner") + "\"}");
        VerveAdSDK.getSettingsStore(app).getEndpointSettings(app).edit(app)
                .setEndpoint(server.url("/config?noEnc=1")).commit();
        final boolean[] initialized = {false};
        VerveAdSDK.initialize(app, "partner", sdk -> initialized[0] = true);
        idleUntil(() -> initialized[0], ignored -> { });
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // Ads made without an own VerveAdApi ask the config's ad endpoint: wait for the stand-in's.
        idleUntil(() -> VerveAdSDK.getConfig(app).getAdEndpoint().getUrl().startsWith(server.url("/banner")), ignored -> { });
        if (!VerveAdSDK.getConfig(app).getAdEndpoint().getUrl().startsWith(server.url("/banner"))) {
            throw new AssertionError("config not loaded: " + VerveAdSDK.getConfig(app).getAdEndpoint().getUrl());
        }
        return host;
    }

    /**
     * Runs the main looper in 100 ms steps (the network answers on its own threads) until the
     * condition holds or 10 s of looper time have passed; each step also plays the WebView engine.
     */
    static void idleUntil(BooleanSupplier condition, java.util.function.Consumer<Void> eachStep) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            eachStep.accept(null);
        }
    }

    /**
     * The next AdActivity (or FullscreenAdActivity) the activity started, waited for; other starts
     * (the SDK's permission request) are passed over.
     */
    static Intent nextAdActivity(Activity activity) throws InterruptedException {
        final Intent[] found = {null};
        idleUntil(() -> {
            for (Intent intent; found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (intent.hasExtra("adActivityClassName")) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, ignored -> { });
        return found[0];
    }

    /** Plays the WebView engine's part: a page given to a web view reports its end to the client. */
    static void finishPageLoad(ViewGroup view) {
        for (int i = 0; view != null && i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof WebView) {
                WebView web = (WebView) view.getChildAt(i);
                ShadowWebView shadow = shadowOf(web);
                if (shadow.getLastLoadDataWithBaseURL() != null && shadow.getWebViewClient() != null) {
                    shadow.getWebViewClient().onPageFinished(web, web.getUrl());
                }
            }
        }
    }
}
