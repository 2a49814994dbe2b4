package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.VastTestSupport.PLAYED;
import static com.garrotor.advert.VastTestSupport.awaitHit;
import static com.garrotor.advert.VastTestSupport.hitsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garrotor.advert.vast.VideoAdListener;
import com.garrotor.advert.vast.VideoAdView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An inline video ad view that a host puts in its layout, on the player the config chooses
 * (exo_player: the ExoPlayer one, which plays on MediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdViewTest {

    private Application app;
    private LocalServer server;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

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

    @Test
    public void aVideoAdViewFromALayoutRequestsWithItsKeywordAndPlaysTheAd() throws Exception {
        VastServer vast = VastTestSupport.start(app, server, "videohost", "video_player_config", "{\"exo_player\":\"true\"}");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(server.url(VastServer.MEDIA_PATH)), null),
                new ShadowMediaPlayer.MediaInfo(15000, 100));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.ad_keyword, "inlinehost").build();
        VideoAdView view = new VideoAdView(host, attributes);
        FrameLayout layout = new FrameLayout(host);
        layout.addView(view, new FrameLayout.LayoutParams(640, 360));
        host.setContentView(layout);

        view.requestAd(new VideoAdListener() {
            @Override public void onAdReady() { events.add("ready"); }
            @Override public void onAdFailed(int errorCode) { events.add("failed:" + errorCode); }
            @Override public void onVideoError() { events.add("videoError"); }
            @Override public void onNoAdReturned() { events.add("noAd"); }
            @Override public void onAdClosed() { events.add("closed"); }
        });
        idleUntil(() -> !events.isEmpty(), 10000);
        assertEquals(Arrays.asList("ready"), events);
        assertEquals("inlinehost", server.requests("/vast").get(0).param("b"));

        for (int ms = 0; ms < 16000; ms += 250) {
            VastTestSupport.idleFor(250);
            Thread.sleep(5);
        }
        awaitHit(server, "complete", 1);
        assertEquals(PLAYED, hitsOf(vast, PLAYED));
    }

    @Test
    public void backBeforeAnyRequestLeavesTheHostAsItIs() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoAdView view = new VideoAdView(host);
        host.setContentView(view);

        view.onBackPressed();

        assertFalse(host.isFinishing());
    }
}
