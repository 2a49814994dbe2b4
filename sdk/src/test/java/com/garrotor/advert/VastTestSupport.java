package com.garrotor.advert;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.ConfigServer;
import localserver.LocalServer;
import localserver.VastServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * What the video tests share: the SDK started against the config stand-in, whose ads_config sends
 * video requests to the VAST stand-in, and the part of the media engine that Robolectric's
 * VideoView leaves out (prepare, first frame, position, end).
 */
final class VastTestSupport {

    static final List<String> PLAYED = Arrays.asList("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete");

    private VastTestSupport() {
    }

    /**
     * Starts the SDK as a host app does, with its config endpoint on the stand-in, and runs the
     * config job; extraSections are more (name, json) pairs for the config.
     */
    static VastServer start(Application app, LocalServer server, String keyword, String... extraSections) throws InterruptedException {
        ConfigServer config = StartTestSupport.configServer(app, server)
                .section("general_config", "{\"mode\":\"on\"}")
                .section("ads_config", "{\"video_base_url\":\"" + server.url("/vast") + "\"}");
        for (int i = 0; i < extraSections.length; i += 2) {
            config.section(extraSections[i], extraSections[i + 1]);
        }
        StartTestSupport.initialize(app, keyword);
        AtomicReference<Boolean> finished = new AtomicReference<>();
        new JobRunner(app, finished::set).scheduleJobNow(1000);
        StartTestSupport.idleUntil(() -> finished.get() != null, 15000);
        assertTrue(finished.get());
        return VastServer.register(server, "/vast");
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the count-th hit of a tracker event while the main looper runs (the player's steps go through it). */
    static void awaitHit(LocalServer server, String event, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (server.requests(VastServer.TRACK_PATH + event).size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no " + event + " hit", server.await(VastServer.TRACK_PATH + event, count, 0));
    }

    /** The tracker hits of the given events only, in the order they came. */
    static List<String> hitsOf(VastServer vast, List<String> events) {
        List<String> hits = new ArrayList<>(vast.trackerHits());
        hits.retainAll(events);
        return hits;
    }

    /**
     * Plays the media engine behind the SDK's VideoView: the media is prepared, then the first
     * frame is rendered.
     */
    static MediaPlayer prepareAndRender(VideoView view, int durationMs) throws Exception {
        ShadowVideoView video = shadowOf(view);
        video.setDuration(durationMs);
        String url = video.getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepare();
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        Field info = VideoView.class.getDeclaredField("mOnInfoListener");
        info.setAccessible(true);
        ((MediaPlayer.OnInfoListener) info.get(view)).onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return mediaPlayer;
    }

    /** The position moves on in steps of 250 ms up to untilMs while the looper runs. */
    static void playTo(VideoView view, int untilMs) throws InterruptedException {
        for (int position = view.getCurrentPosition() + 250; position <= untilMs; position += 250) {
            view.seekTo(position);
            idleFor(250);
            Thread.sleep(5);
        }
    }
}
