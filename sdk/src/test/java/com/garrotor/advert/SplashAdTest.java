package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.AdServer;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The splash as a host app runs it: SplashAd.requestAd starts AdActivity hosting SplashAdActivity,
 * which asks the local ad server, shows the ad for the set duration and fades out; without an ad it
 * finishes; back is swallowed.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private LocalServer server;
    private AdServer adServer;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        adServer = AdServer.register(server, "/banner");
        activity = FullscreenTestSupport.startSdk(server).get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The host's call; returns the splash activity it started, created. */
    private ActivityController<AdActivity> requestSplash(String keyword, int timeout, int duration) throws Exception {
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(server.url("/banner"));
        SplashAd splash = new SplashAd(activity, api);
        splash.setAdKeyword(keyword);
        splash.setTimeout(timeout);
        splash.setDuration(duration);
        splash.setSplashAdListener(new ExtendedSplashAdListener() {
            @Override public void onAdReady() { events.add("ready"); }
            @Override public void onAdFailed() { events.add("failed"); }
            @Override public void setAdTrackListener(AdTrackListener adTrackListener) { }
            @Override public void onAdError(AdError error) { events.add("error " + error.getError()); }
            @Override public void onNoAdReturned(AdResponse response) { events.add("noAd"); }
        });
        splash.requestAd();
        Intent started = FullscreenTestSupport.nextAdActivity(activity);
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SplashAdActivity.class.getName(), started.getStringExtra("adActivityClassName"));
        return Robolectric.buildActivity(AdActivity.class, started).setup();
    }

    @Test
    public void splashAdIsShownForItsDurationThenFadesOut() throws Exception {
        long before = System.currentTimeMillis();
        ActivityController<AdActivity> shown = requestSplash("kw", 10000, 2000);
        SplashAdView view = SplashAd.lastAdView.get();
        FullscreenTestSupport.idleUntil(() -> !events.isEmpty(), step -> FullscreenTestSupport.finishPageLoad(view));
        assertEquals("[ready]", events.toString());
        LocalServer.Request asked = server.requests().get(server.requests().size() - 1);
        assertEquals("splash", asked.param("adunit"));
        assertEquals("320x416", asked.param("size"));
        assertEquals("kw", asked.param("b"));
        assertSame(shown.get().findViewById(R.id.splashContainer), view.getParent());

        // Back is swallowed while the ad is up.
        assertTrue(shown.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(shown.get().isFinishing());
        // After the duration the ad fades out and the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shown.get().isFinishing());
        // The time of the splash is stored for the automatic splash's interval.
        assertTrue(SplashAdActivity.getSplashAdLast(activity) >= before);
    }

    @Test
    public void splashWithoutAdFinishes() throws Exception {
        adServer.answer("empty", AdServer.Kind.NO_AD);
        ActivityController<AdActivity> shown = requestSplash("empty", 10000, 2000);
        FullscreenTestSupport.idleUntil(() -> !events.isEmpty(), step -> { });
        assertEquals("[noAd]", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown.get().isFinishing());
    }

    @Test
    public void splashFinishesWhenTheAdIsLaterThanTheTimeout() throws Exception {
        // The ad server does not answer within the timeout: the request is still open when it ends.
        server.route("/banner", request -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return LocalServer.Response.status(200);
        });
        ActivityController<AdActivity> shown = requestSplash("kw", 500, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown.get().isFinishing());
        assertEquals("[]", events.toString());
    }
}
