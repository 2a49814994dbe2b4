package com.garrotor.advert.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import localserver.VastServer;

/**
 * The host app's content video with an IMA pre-roll, the ad tag served by the local VAST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdVideoViewTest {

    private LocalServer server;
    private VastServer vast;
    private AdVideoView view;
    private ShadowVideoView player;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        vast = VastServer.register(server, "/vast");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new AdVideoView(activity);
        player = shadowOf((SampleVideoPlayer) view.getChildAt(0));
        view.setOnAdEventListener(new AdVideoView.OnAdEvent() {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent) {
                heard.add("error");
            }

            @Override
            public void onAdEvent(AdEvent adEvent) {
                heard.add(adEvent.getType().name());
            }

            @Override
            public void onAdTimeout() {
                heard.add("timeout");
            }

            @Override
            public void onAdNoNetwork() {
                heard.add("no network");
            }
        });
        view.setContentVideoPath(server.url("/content.mp4"));
    }

    @After
    public void tearDown() {
        view.destroy();
        server.close();
    }

    @Test
    public void thePreRollPlaysThenTheContent() throws Exception {
        view.setAdTagUrl(server.url("/vast?b=preroll"));
        view.requestAndPlayAds();

        waitFor(() -> heard.contains("CONTENT_PAUSE_REQUESTED") && player.getVideoPath() != null);
        assertEquals(server.url(VastServer.MEDIA_PATH), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertNotNull(server.await("/vast/track/impression", 1, 5000));

        player.getOnCompletionListener().onCompletion(null);
        waitFor(() -> heard.contains("ALL_ADS_COMPLETED"));

        assertEquals(List.of("LOADED", "CONTENT_PAUSE_REQUESTED", "CONTENT_RESUME_REQUESTED", "ALL_ADS_COMPLETED"), heard);
        assertEquals(server.url("/content.mp4"), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(view.adsFinished());
    }

    @Test
    public void anAdThatFailsToPlayGivesWayToTheContent() throws Exception {
        view.setAdTagUrl(server.url("/vast?b=broken"));
        view.requestAndPlayAds();
        waitFor(() -> server.url(VastServer.MEDIA_PATH).equals(player.getVideoPath()));

        player.getOnErrorListener().onError(null, 1, 0);
        waitFor(() -> heard.contains("error"));

        assertEquals(List.of("LOADED", "CONTENT_PAUSE_REQUESTED", "error"), heard);
        assertEquals(server.url("/content.mp4"), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void anAdTagWithoutMediaIsReportedAndTheContentPlays() throws Exception {
        vast.kind("nomedia", VastServer.Kind.NO_MEDIA_FILES);
        view.setAdTimeout(300);
        view.setAdTagUrl(server.url("/vast?b=nomedia"));
        view.requestAndPlayAds();

        waitFor(() -> heard.contains("error"));
        assertEquals(List.of("error"), heard);
        assertEquals(server.url("/content.mp4"), player.getVideoPath());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("error"), heard);
    }

    @Test
    public void withoutAdTagOnlyTheContentPlays() {
        view.requestAndPlayAds();

        assertEquals(server.url("/content.mp4"), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void offlineNothingIsRequested() {
        ConnectivityManager manager = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        view.setAdTagUrl(server.url("/vast?b=preroll"));

        view.requestAndPlayAds();

        assertEquals(List.of("no network"), heard);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aTimeoutOfZeroIsRefused() {
        try {
            view.setAdTimeout(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        view.setAdTimeout(-1);
        assertEquals(-1, view.getAdTimeout());
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; heard " + heard);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
