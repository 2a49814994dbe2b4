package com.garrotor.advert.internal.video;

/**
 * Follows the host activity for a web view that plays its video inline: the page pauses with the
 * activity and resumes, with the focus, when it comes back.
 */
public class ActivityPlaybackHandler implements PlaybackHandler {

    protected final ActivityHost host;

    public ActivityPlaybackHandler(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void resume() {
        new ActivityHostNotifier().notifyHost(host);
    }

    @Override
    public void pause(boolean userNavigation, boolean finishing, int configChangeMask) {
        host.pauseAd();
    }

    @Override
    public void release() {
        // The web view itself is destroyed by its owner; here it only stops playing.
        host.pauseAd();
    }
}
