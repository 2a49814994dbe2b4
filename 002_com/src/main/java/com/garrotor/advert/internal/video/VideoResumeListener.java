package com.garrotor.advert.internal.video;

/**
 * One step run on a {@link VideoWebView}: resuming, pausing, stopping its video, destroying it or
 * cleaning up after it.
 */
public interface VideoResumeListener {

    void execute(VideoWebView host);
}
