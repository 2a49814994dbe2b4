package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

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
 * The automatic splash: SplashAdManager.start(), then the app coming to the foreground asks for a
 * splash, and not again within the interval.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {
    private LocalServer server;
    private ActivityController<Activity> first;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        AdServer.register(server, "/banner");
        first = FullscreenTestSupport.startSdk(server);
    }

    @After
    public void tearDown() {
        SplashAdManager.instance().stop();
        server.close();
    }

    /** The user leaves the app (its activity stops) and, after a while, comes back to it. */
    private Activity comeBack(ActivityController<Activity> previous) {
        previous.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static int adRequests(LocalServer server) {
        int n = 0;
        for (LocalServer.Request request : server.requests()) {
            if (request.path.startsWith("/banner")) n++;
        }
        return n;
    }

    @Test
    public void splashOnComingToTheForegroundThenNotWithinTheInterval() throws Exception {
        SplashAdManager.instance().setAdKeyword("auto");
        SplashAdManager.instance().start();

        Activity back = comeBack(first);
        Intent splash = FullscreenTestSupport.nextAdActivity(back);
        assertNotNull(splash);
        assertEquals(SplashAdActivity.class.getName(), splash.getStringExtra("adActivityClassName"));
        ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, splash).setup();
        FullscreenTestSupport.idleUntil(() -> adRequests(server) > 0, step -> { });
        LocalServer.Request asked = null;
        for (LocalServer.Request request : server.requests()) {
            if (request.path.startsWith("/banner")) asked = request;
        }
        assertEquals("splash", asked.param("adunit"));
        assertEquals("auto", asked.param("b"));
        FullscreenTestSupport.idleUntil(() -> SplashAdActivity.getSplashAdLast(back) > 0, step -> { });
        shown.pause().stop().destroy();

        // Within the 15 min interval the next return shows no splash.
        Activity again = comeBack(Robolectric.buildActivity(Activity.class).setup());
        assertNull(FullscreenTestSupport.nextAdActivity(again));
    }
}
