package com.garrotor.advert.internal.video;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Holds the fullscreen (custom) view of a {@link VideoChromeClient} and moves it between the web
 * view and the fullscreen activity.
 */
public interface VideoState {

    /**
     * The page asked to show the view fullscreen.
     */
    void attach(View view, WebChromeClient.CustomViewCallback callback);

    /**
     * The view leaves fullscreen; the page gets its video back.
     */
    void detach();

    /**
     * Shows the held view in the fullscreen activity.
     *
     * @return false when there is no view to show
     */
    boolean attachActivity(ActionReceiver receiver);

    /**
     * Shows the held view in a {@link VideoActivity}, as {@link #attachActivity(ActionReceiver)}.
     */
    boolean attachActivity(VideoActivity videoActivity);

    /**
     * The fullscreen activity is released: the video goes back inline.
     */
    void onResume();

    /**
     * The fullscreen activity is paused: the video pauses.
     */
    void onPause();
}
