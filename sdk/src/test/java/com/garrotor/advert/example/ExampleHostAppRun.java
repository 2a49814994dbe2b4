package com.garrotor.advert.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.FullscreenAdActivity;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.vast.InterstitialVideoAdActivityTr;

import java.time.Duration;

import localserver.LocalServer;
import localserver.VastServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the example host app under Robolectric: mvn -q -Pexample test [-Dexample.seconds=N].
 * Not a test: surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApp.class, shadows = ExampleWebViewEngine.class)
public class ExampleHostAppRun {
    @Test
    public void run() throws InterruptedException {
        int seconds = Integer.getInteger("example.seconds", 36);
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // The device's part: its media engine plays the VAST stand-in's media file as a 15 s clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(controller.get(), Uri.parse(ExampleHostApp.server.url(VastServer.MEDIA_PATH)), null),
                new ShadowMediaPlayer.MediaInfo(15000, 200));
        ActivityController<InterstitialVideoAdActivityTr> videoActivity = null;
        ActivityController<? extends AdActivity> adActivity = null;
        int adShownFor = 0;
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            // The system's part: an ad activity the app started comes up; one that finished goes.
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            if (started != null && started.hasExtra("adActivityClassName")) {
                Log.i(ExampleHostApp.TAG, "starting " + started.getComponent().getShortClassName()
                        + " hosting " + started.getStringExtra("adActivityClassName"));
                Class<? extends AdActivity> type = FullscreenAdActivity.class.getName().equals(
                        started.getComponent().getClassName()) ? FullscreenAdActivity.class : AdActivity.class;
                controller.pause();
                adActivity = Robolectric.buildActivity(type, started).setup();
                controller.stop();
                adShownFor = 0;
            } else if (started != null && InterstitialVideoAdActivityTr.class.getName().equals(started.getComponent().getClassName())) {
                Log.i(ExampleHostApp.TAG, "starting " + started.getComponent().getShortClassName());
                controller.pause();
                videoActivity = Robolectric.buildActivity(InterstitialVideoAdActivityTr.class, started).setup();
                controller.stop();
            } else if (videoActivity != null && videoActivity.get().isFinishing()) {
                Log.i(ExampleHostApp.TAG, "video interstitial activity finished");
                videoActivity.pause();
                controller.restart().resume();
                videoActivity.stop().destroy();
                videoActivity = null;
            } else if (adActivity != null && adActivity.get().isFinishing()) {
                Log.i(ExampleHostApp.TAG, adActivity.get().getClass().getSimpleName() + " finished");
                adActivity.pause();
                controller.restart().resume();
                adActivity.stop().destroy();
                adActivity = null;
            } else if (adActivity != null && adActivity.get() instanceof FullscreenAdActivity && ++adShownFor == 3) {
                // The user's part: after 3 s on the interstitial, back.
                Log.i(ExampleHostApp.TAG, "user presses back");
                adActivity.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        }
        for (LocalServer.Request request : ExampleHostApp.server.requests()) {
            Log.i(ExampleHostApp.TAG, "stand-in got " + request);
        }
        Log.i(ExampleHostApp.TAG, "SDK mode on: " + VerveAdSDK.isOn(controller.get())
                + ", config mode: " + VerveAdSDK.getConfig(controller.get()).getQuota().getMode());
        Log.i(ExampleHostApp.TAG, "ran " + seconds + " s; stopping");
        controller.pause().stop().destroy();
        ExampleHostApp.server.close();
    }
}
