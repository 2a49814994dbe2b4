package com.garrotor.advert.internal.video;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Fullscreen video state before KitKat: leaving fullscreen empties the view's container and clears
 * the listeners of its video surface, which the old WebKit player would otherwise keep.
 */
public class LegacyVideoState extends NativeVideoState {

    public LegacyVideoState(VideoChromeClient client) {
        super(client);
    }

    @Override
    public void detach() {
        View view = getCustomView();
        if (view != null) {
            // Read before the container is emptied, which takes the focus away.
            View focused = ((FrameLayout) view).getFocusedChild();
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeAllViews();
            }
            if (focused != null) {
                MediaUtils.resetListenerInfo(focused);
            }
        }
        super.detach();
    }
}
