package com.garrotor.advert.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloseControlViewTest {

    @Test
    public void theCloseRegionSitsAtItsMraidPositionAndClosesOnClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] clicks = {0};
        CloseControlView control = new CloseControlView(activity, "bottom-center", v -> clicks[0]++, true);

        assertEquals(new Point(125, 200), control.convertToAppScale(300, 250));
        assertEquals(new Point(250, 0), new CloseControlView(activity, "top-right", null, true).convertToAppScale(300, 250));

        View region = control.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) region.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), params.width);
        assertNotNull(region.getBackground());

        control.setShowDefaultIndicator(false);
        assertNull(region.getBackground());
        region.performClick();
        assertEquals(1, clicks[0]);
    }
}
