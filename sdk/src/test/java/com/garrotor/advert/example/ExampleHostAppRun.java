package com.garrotor.advert.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.garrotor.advert.VerveAdSDK;

import java.time.Duration;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the example host app under Robolectric: mvn -q -Pexample test [-Dexample.seconds=N].
 * Not a test: surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApp.class)
public class ExampleHostAppRun {
    @Test
    public void run() throws InterruptedException {
        int seconds = Integer.getInteger("example.seconds", 3);
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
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
