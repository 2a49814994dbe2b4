package com.garrotor.advert.internal.video;

import android.content.Context;

/**
 * The web view whose HTML5 video a {@link VideoChromeClient} shows fullscreen: the contexts it
 * lives in and its own pause and resume.
 */
public interface ActivityHost {

    /**
     * @return the context the web view was built on
     */
    Context getContext();

    /**
     * @return the activity the web view is shown in; the fullscreen activity is started from it
     */
    Context getActivityContext();

    /**
     * @return the context whose system services the fullscreen activity hands out
     */
    Context getOriginalContext();

    /**
     * @return a system service the host serves itself, or null to use the default one
     */
    Object getSystemService(String name);

    boolean requestFocus();

    /**
     * Pauses the page's timers, scripts and media.
     */
    void pauseAd();

    /**
     * Resumes what {@link #pauseAd()} paused.
     */
    void resumeAd();
}
