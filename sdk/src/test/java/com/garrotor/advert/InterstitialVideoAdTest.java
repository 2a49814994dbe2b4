package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.VastTestSupport.PLAYED;
import static com.garrotor.advert.VastTestSupport.awaitHit;
import static com.garrotor.advert.VastTestSupport.hitsOf;
import static com.garrotor.advert.VastTestSupport.playTo;
import static com.garrotor.advert.VastTestSupport.prepareAndRender;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.garrotor.advert.vast.InterstitialVideoAdActivityTr;
import com.garrotor.advert.vast.VideoAdRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;
import localserver.VastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The video interstitial as a host app uses it: requestAd, onAdReady, display(), the ad played in
 * the SDK's activity with its trackers, and the ways it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialVideoAdTest {

    private Application app;
    private LocalServer server;
    private ActivityController<Activity> host;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final InterstitialVideoAd.InterstitialVideoAdListener listener = new InterstitialVideoAd.InterstitialVideoAdListener() {
        @Override public void onAdReady() { events.add("ready"); }
        @Override public void onAdFailed(int errorCode) { events.add("failed:" + errorCode); }
        @Override public void onVideoError() { events.add("videoError"); }
        @Override public void onNoAdReturned() { events.add("noAd"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onLeaveApplication() { events.add("left"); }
    };

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The host's requestAd, waited for until the listener hears of it. */
    private InterstitialVideoAd request(String keyword, VideoAdRequest request) throws InterruptedException {
        if (host == null) {
            host = Robolectric.buildActivity(Activity.class).setup();
        }
        events.clear();
        InterstitialVideoAd ad = new InterstitialVideoAd(host.get());
        ad.setInterstitialVideoAdListener(listener);
        ad.setAdKeyword(keyword);
        ad.requestAd(request);
        idleUntil(() -> !events.isEmpty(), 10000);
        return ad;
    }

    /** display(), and the activity it starts. */
    private ActivityController<InterstitialVideoAdActivityTr> display(InterstitialVideoAd ad) {
        ad.display();
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(InterstitialVideoAdActivityTr.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InterstitialVideoAdActivityTr.class, started).setup();
    }

    @Test
    public void aVideoInterstitialBehindTwoWrappersIsShownAndPlayedWithItsTrackersInOrder() throws Exception {
        VastServer vast = VastTestSupport.start(app, server, "videohost");
        vast.wrappers("videohost", 2);
        VideoAdRequest request = new VideoAdRequest();
        request.setDuration(20); // not a supported duration: dropped, so none is asked for

        InterstitialVideoAd ad = request("videohost", request);

        assertEquals(Arrays.asList("ready"), events);
        LocalServer.Request asked = server.requests("/vast").get(0);
        assertEquals("videohost", asked.param("b"));
        assertEquals("vastlinear", asked.param("adunit"));
        assertEquals("2", asked.param("cc"));
        assertEquals(Arrays.asList("video/mp4", "video/3gpp"), asked.queryParams().get("videoMime"));
        assertEquals("progressive", asked.param("deliveryType"));
        assertNull(asked.param("duration"));
        assertEquals(2, server.requests().stream().filter(r -> r.path.startsWith(VastServer.WRAPPER_PATH)).count());

        ActivityController<InterstitialVideoAdActivityTr> shown = display(ad);
        assertFalse(ad.isAdReady());
        VideoView video = shown.get().findViewById(R.id.verve_video_player);
        assertEquals(server.url(VastServer.MEDIA_PATH), shadowOf(video).getVideoURIString());

        MediaPlayer media = prepareAndRender(video, 15000);
        awaitHit(server, "impression", 1);
        playTo(video, 3750);
        awaitHit(server, "firstQuartile", 1);
        playTo(video, 7500);
        awaitHit(server, "midpoint", 1);
        playTo(video, 15000);
        awaitHit(server, "thirdQuartile", 1);
        shadowOf(video).getOnCompletionListener().onCompletion(media);
        awaitHit(server, "complete", 1);

        assertEquals(PLAYED, hitsOf(vast, PLAYED));
        // the wrappers' impressions and start trackers are hit with the ad's own
        assertEquals(2, Collections.frequency(vast.trackerHits(), "wrapper-impression"));
        assertEquals(2, Collections.frequency(vast.trackerHits(), "wrapper-start"));
        // macros: an 8-digit cache buster, the playhead when the quartile was reached
        assertTrue(server.requests(VastServer.TRACK_PATH + "impression").get(0).param("cb").matches("\\d{8}"));
        assertEquals("00:00:07.500", server.requests(VastServer.TRACK_PATH + "midpoint").get(0).param("t"));
        assertTrue(shown.get().isFinishing());
        assertEquals(Arrays.asList("ready", "closed"), events);
    }

    @Test
    public void noAdBadVastTooManyWrappersOrUnusableMediaReportNoAdAndTheErrorUrlGetsItsCode() throws Exception {
        VastServer vast = VastTestSupport.start(app, server, "videohost", "vast_parsing_config", "{\"wrapper_limit\":\"2\"}");
        vast.kind("empty", VastServer.Kind.NO_AD).kind("html", VastServer.Kind.NOT_VAST)
                .wrappers("deep", 3).kind("vpaid", VastServer.Kind.UNUSABLE_MEDIA);

        for (String keyword : new String[]{"empty", "html", "deep", "vpaid"}) {
            request(keyword, new VideoAdRequest());
            assertEquals(keyword, Arrays.asList("noAd"), events);
        }
        // the limit of 2 wrappers: the third is not followed, and each wrapper's Error hears 302
        assertEquals(0, server.requests(VastServer.WRAPPER_PATH + "3").size());
        awaitHit(server, "error", 4);
        List<String> errors = new ArrayList<>(vast.trackerHits());
        errors.removeIf(hit -> !hit.startsWith("error"));
        assertEquals(Arrays.asList("error:302", "error:302", "error:302", "error:403"), errors);

        server.answerError("/vast", 500);
        request("videohost", new VideoAdRequest());
        assertEquals(Arrays.asList("failed:3"), events);
    }

    @Test
    public void aClickHitsClickTrackingOpensTheClickThroughAndLeavesTheApp() throws Exception {
        VastServer vast = VastTestSupport.start(app, server, "videohost");
        ActivityController<InterstitialVideoAdActivityTr> shown = display(request("videohost", new VideoAdRequest()));
        prepareAndRender(shown.get().findViewById(R.id.verve_video_player), 15000);

        shown.get().findViewById(R.id.imageViewInfo).performClick();

        awaitHit(server, "click", 1);
        Intent browser = shadowOf(shown.get()).getNextStartedActivity();
        assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.url(VastServer.LANDING_PATH) + "?ad=videohost-0", browser.getStringExtra("InternalBrowserActivity.Url"));
        assertEquals(Arrays.asList("ready", "left"), events);
        assertTrue(vast.trackerHits().contains("click"));
    }

    @Test
    public void pauseResumeUnmuteMuteAndBackAfterTheStartHitTheirTrackers() throws Exception {
        VastServer vast = VastTestSupport.start(app, server, "videohost");
        ActivityController<InterstitialVideoAdActivityTr> shown = display(request("videohost", new VideoAdRequest()));
        VideoView video = shown.get().findViewById(R.id.verve_video_player);
        prepareAndRender(video, 15000);
        awaitHit(server, "mute", 1); // the ad starts without sound
        playTo(video, 1000);

        shown.get().findViewById(R.id.imageViewPlay).performClick();
        awaitHit(server, "pause", 1);
        shown.get().findViewById(R.id.imageViewPlay).performClick();
        awaitHit(server, "resume", 1);
        shown.get().findViewById(R.id.imageViewMute).performClick();
        awaitHit(server, "unmute", 1);
        shown.get().findViewById(R.id.imageViewMute).performClick();
        awaitHit(server, "mute", 2);
        shown.get().onBackPressed();
        awaitHit(server, "close", 1);

        List<String> controls = Arrays.asList("pause", "resume", "unmute", "mute", "close");
        assertEquals(Arrays.asList("mute", "pause", "resume", "unmute", "mute", "close"), hitsOf(vast, controls));
        assertTrue(shown.get().isFinishing());
        assertEquals(Arrays.asList("ready", "closed"), events);
    }

    @Test
    public void aVideoThatShowsNoFrameInTimeFailsWithCode402() throws Exception {
        VastServer vast = VastTestSupport.start(app, server, "videohost", "video_player_config", "{\"timeout\":\"2 s\"}");
        ActivityController<InterstitialVideoAdActivityTr> shown = display(request("videohost", new VideoAdRequest()));

        VastTestSupport.idleFor(2500);

        awaitHit(server, "error", 1);
        assertEquals(Arrays.asList("error:402"), vast.trackerHits());
        assertEquals(Arrays.asList("ready", "failed:1"), events);
        assertTrue(shown.get().isFinishing());
    }
}
