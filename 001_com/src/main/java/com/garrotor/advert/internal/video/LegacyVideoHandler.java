package com.garrotor.advert.internal.video;

import android.content.Context;

/**
 * The fullscreen handler before KitKat: as the native one, and releasing also cancels the old
 * WebKit player's timer and removes its audio focus listeners.
 */
public class LegacyVideoHandler extends NativeVideoController {

    private final Context context;

    public LegacyVideoHandler(Context context, VideoChromeClient client) {
        super(client);
        this.context = context;
    }

    @Override
    public void release() {
        super.release();
        Html5VideoHooker.getInstance().cancelTimer();
        MediaUtils.removeFullScreenVideoFocus(context);
    }
}
