package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.video.ActionReceiver;
import com.garrotor.advert.internal.video.VideoChromeClient;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A creative's HTML5 video in an AdView's web view goes fullscreen in the fullscreen delegate activity.
 */
@RunWith(RobolectricTestRunner.class)
public class WebVideoFullscreenTest {

    private LocalServer server;
    private Activity host;
    private AdWebView webView;
    private VideoChromeClient client;
    private FrameLayout video;
    private final int[] hidden = {0};

    @Before
    public void setUp() throws Exception {
        // The host app has started the SDK (against the config stand-in) before it shows ads.
        StartTestSupport.resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        StartTestSupport.configServer(app, server).section("general_config", "{\"mode\":\"on\"}");
        StartTestSupport.initialize(app, "partner-kw");

        host = Robolectric.buildActivity(Activity.class).setup().get();
        // What the start opened (its permission request) is not the ad's.
        StartTestSupport.dropPermissionRequest(host);
        // The ad web view an AdView shows its creative in, with the chrome client it is given.
        webView = new AdView(host).getWebView();
        client = (VideoChromeClient) webView.getWebChromeClient();
        video = new FrameLayout(host);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ActivityController<FullscreenAdActivity> showFullscreen() {
        client.onShowCustomView(video, () -> hidden[0]++);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(FullscreenAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ActionReceiver.class.getName(), intent.getStringExtra("adActivityClassName"));
        return Robolectric.buildActivity(FullscreenAdActivity.class, intent).setup();
    }

    @Test
    public void theVideoPlaysFullscreenFollowsTheActivityAndGoesBackInlineWhenHidden() {
        ActivityController<FullscreenAdActivity> fullscreen = showFullscreen();

        assertTrue(client.isFullscreen());
        ViewGroup frame = (ViewGroup) video.getParent();
        assertSame(frame, ((ViewGroup) fullscreen.get().findViewById(android.R.id.content)).getChildAt(0));

        assertFalse(shadowOf(webView).wasOnPauseCalled());
        fullscreen.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        fullscreen.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        client.onHideCustomView();

        assertFalse(client.isFullscreen());
        assertEquals(1, hidden[0]);
        assertTrue(fullscreen.get().isFinishing());
    }

    @Test
    public void theEndOfTheVideoClosesTheActivityAndHandsTheVideoBack() {
        VideoView surface = new VideoView(host);
        surface.setFocusable(true);
        video.addView(surface);
        surface.requestFocus();
        ActivityController<FullscreenAdActivity> fullscreen = showFullscreen();

        shadowOf(surface).getOnCompletionListener().onCompletion(null);
        assertTrue(fullscreen.get().isFinishing());
        fullscreen.pause().stop().destroy();

        assertNull(video.getParent());
        assertFalse(client.isFullscreen());
        assertEquals(1, hidden[0]);
        assertNull(client.getCompletionListener());
    }

    @Test
    public void aSecondRequestWhileFullscreenHidesTheFirstAndShowsNothing() {
        ActivityController<FullscreenAdActivity> first = showFullscreen();

        client.onShowCustomView(new FrameLayout(host), () -> hidden[0]++);

        assertEquals(1, hidden[0]);
        assertTrue(first.get().isFinishing());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void anActivityWithNoVideoToShowFinishes() {
        client.onShowCustomView(new View(host), () -> hidden[0]++);
        assertNull(shadowOf(host).getNextStartedActivity());

        Intent intent = FullscreenAdActivity.createIntent(host, ActionReceiver.class.getName(),
                new ActionReceiver.ControllerHolder(client), false);
        assertTrue(Robolectric.buildActivity(FullscreenAdActivity.class, intent).setup().get().isFinishing());
    }
}
