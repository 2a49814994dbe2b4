package com.garrotor.advert.internal.video;

/**
 * Gives the host web view the focus back and resumes it.
 */
public class ActivityHostNotifier {

    public void notifyHost(ActivityHost host) {
        // Focus first, then the page resumes; resuming does nothing if the host was not paused.
        host.requestFocus();
        host.resumeAd();
    }
}
