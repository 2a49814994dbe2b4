package com.garrotor.advert.internal.webvideo;

import android.content.Context;

/**
 * The video context from API 16 on: the HTML5 video player checks the WAKE_LOCK permission when it
 * starts, which is the moment to fix its timer.
 */
public class VideoContext16_18 extends VideoContext {

    public VideoContext16_18(Context base) {
        super(base);
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        if (permission.equals("android.permission.WAKE_LOCK")) {
            TimerFix.getInstance().tryInjectOnPreparedListener();
        }
        return super.checkCallingOrSelfPermission(permission);
    }
}
