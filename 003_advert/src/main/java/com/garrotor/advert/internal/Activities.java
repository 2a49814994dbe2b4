package com.garrotor.advert.internal;

import com.garrotor.advert.internal.webvideo.FullscreenVideoActivity;

/**
 * Names of the activity delegates that AdActivity builds by class name.
 */
public class Activities {
    public static final String FULLSCREEN_VIDEO_ACTIVITY = FullscreenVideoActivity.class.getName();
}
