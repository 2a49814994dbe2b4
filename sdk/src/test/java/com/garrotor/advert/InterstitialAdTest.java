package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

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
 * The interstitial as a host app runs it: requestAd on the local ad server, onAdReady, display()
 * into FullscreenAdActivity hosting InterstitialActivity, closed by back or the close control.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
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

    private InterstitialAd request(String keyword, FullscreenAdSize size) throws Exception {
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(server.url("/banner"));
        InterstitialAd ad = new InterstitialAd(activity, api, size);
        ad.setAdKeyword(keyword);
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            @Override public void onAdReady() { events.add("ready"); }
            @Override public void onAdFailed(AdError error) { events.add("failed " + error.getError()); }
            @Override public void onNoAdReturned() { events.add("noAd"); }
            @Override public void onAdClosed() { events.add("closed"); }
        });
        ad.requestAd(new AdRequest());
        FullscreenTestSupport.idleUntil(() -> !events.isEmpty(), step -> FullscreenTestSupport.finishPageLoad(ad.adData));
        return ad;
    }

    private ActivityController<FullscreenAdActivity> display(InterstitialAd ad) throws InterruptedException {
        ad.display();
        Intent started = FullscreenTestSupport.nextAdActivity(activity);
        assertEquals(FullscreenAdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(InterstitialActivity.class.getName(), started.getStringExtra("adActivityClassName"));
        ActivityController<FullscreenAdActivity> shown = Robolectric.buildActivity(FullscreenAdActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(shown.get().getWindow().getDecorView().getRootView(), ad.adData.getRootView());
        return shown;
    }

    @Test
    public void interstitialIsRequestedShownAndClosedByBack() throws Exception {
        InterstitialAd ad = request("kw", FullscreenAdSize.PHONE);
        assertEquals("[ready]", events.toString());
        LocalServer.Request asked = server.requests().get(server.requests().size() - 1);
        assertEquals("inter", asked.param("adunit"));
        assertEquals("320x416", asked.param("size"));
        assertEquals("kw", asked.param("b"));
        assertTrue(ad.isAdReady());

        ActivityController<FullscreenAdActivity> shown = display(ad);
        assertTrue(shown.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ready, closed]", events.toString());
        assertTrue(shown.get().isFinishing());
    }

    @Test
    public void tabletAdIsClosedByTheCloseControl() throws Exception {
        InterstitialAd ad = request("kw", FullscreenAdSize.TABLET);
        LocalServer.Request asked = server.requests().get(server.requests().size() - 1);
        assertEquals("tinter", asked.param("adunit"));
        assertEquals("703x1024", asked.param("size"));

        ActivityController<FullscreenAdActivity> shown = display(ad);
        // After 2 s the nav menu (back, forward, close) is shown; its close button ends the ad.
        ViewGroup nav = shown.get().findViewById(R.id.inter_nav_menu);
        assertEquals(android.view.View.VISIBLE, nav.getVisibility());
        nav.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ready, closed]", events.toString());
        assertTrue(shown.get().isFinishing());
    }

    @Test
    public void noAdAndErrorsReachTheListener() throws Exception {
        adServer.answer("empty", AdServer.Kind.NO_AD);
        request("empty", FullscreenAdSize.PHONE);
        assertEquals("[noAd]", events.toString());

        events.clear();
        adServer.answer("broken", AdServer.Kind.BAD_XML);
        request("broken", FullscreenAdSize.PHONE);
        assertEquals("[failed BAD_RESPONSE]", events.toString());

        events.clear();
        server.answerError("/banner", 500);
        request("kw", FullscreenAdSize.PHONE);
        // An error status has no cause: the listener is told, nothing throws.
        assertEquals("[failed BAD_RESPONSE]", events.toString());
    }
}
