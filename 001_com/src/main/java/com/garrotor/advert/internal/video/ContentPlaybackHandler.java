package com.garrotor.advert.internal.video;

/**
 * The inline handler before KitKat: the old WebKit video player also keeps audio focus listeners
 * after the page is gone, so releasing removes them.
 */
public class ContentPlaybackHandler extends ActivityPlaybackHandler {

    public ContentPlaybackHandler(ActivityHost host) {
        super(host);
    }

    @Override
    public void release() {
        super.release();
        MediaUtils.removeInlineVideoFocus(host.getContext());
    }
}
