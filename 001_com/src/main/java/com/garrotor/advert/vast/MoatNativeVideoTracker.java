/*
 * Forwards player event codes to a NativeVideoTracker that setUp creates from adUrl, and tearDown
 * stops tracking and drops it. If creation throws, view stays null and start ignores every event.
 * Event 0 starts tracking, 1 reports completion at the current position, and 10, 11 and 13 set the
 * tracked volume; other codes are ignored.
 */
package com.garrotor.advert.vast;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.annotation.NonNull;

import com.moat.analytics.mobile.vrv.MoatAdEvent;
import com.moat.analytics.mobile.vrv.MoatAdEventType;
import com.moat.analytics.mobile.vrv.MoatFactory;
import com.moat.analytics.mobile.vrv.NativeVideoTracker;

class MoatNativeVideoTracker extends AdPlayerAdapter<NativeVideoTracker, AdPlayerAdapter.MediaPlayerSource> {

    protected MoatNativeVideoTracker(@NonNull AdPlayerAdapter.MediaPlayerSource source, String moatId) {
        super(source, moatId);
    }

    @Override
    protected void setUp() {
        try {
            this.view = MoatFactory.create().createNativeVideoTracker(adUrl);
        } catch (Throwable ignored) { }
    }

    @Override
    protected void tearDown() {
        if (this.view != null) {
            this.view.stopTracking();
            this.view = null;
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    void start(int event, float volume) {
        if (this.view != null) {
            switch (event) {
                // From MediaPlayerVideoPlayer, event 0 comes after setPlayer, so getMediaPlayer() is
                // set by then; the source must also be a View for the cast.
                case 0: this.view.trackVideoAd(this.params, this.player.getMediaPlayer(), (View) this.player); break;
                // The current position is narrowed from long to int milliseconds.
                case 1: this.view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, (int)this.player.getPosition())); break;
                case 10: this.view.setPlayerVolume(MoatAdEvent.VOLUME_MUTED); break;
                case 11: this.view.setPlayerVolume(MoatAdEvent.VOLUME_UNMUTED); break;
                case 13: this.view.setPlayerVolume(volume); break;
            }
        }
    }

}
