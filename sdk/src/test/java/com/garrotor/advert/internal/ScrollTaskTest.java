package com.garrotor.advert.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrollTaskTest {

    @Test
    public void aBurstOfTriggersRunsTheTaskOnceAfterTheLastOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        int[] runs = {0};
        ScrollTask task = new ScrollTask(view) {
            @Override
            protected void execute() {
                runs[0]++;
            }
        };

        for (int i = 0; i < 5; i++) {
            task.trigger();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
        assertEquals(0, runs[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, runs[0]);
    }
}
