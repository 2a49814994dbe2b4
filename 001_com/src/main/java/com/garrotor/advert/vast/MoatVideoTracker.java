/*
 * Adapts a timed player to a Moat reactive video tracker. setUp builds the tracker from the ad URL
 * and stores it in the inherited view field. start turns integer event codes into Moat tracking
 * calls, passing the player's position or the given volume. tearDown stops tracking and clears the
 * field. start and tearDown both check view for null first, so if setUp failed, later events are
 * ignored.
 */
package com.garrotor.advert.vast;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.annotation.NonNull;

import com.moat.analytics.mobile.vrv.MoatAdEvent;
import com.moat.analytics.mobile.vrv.MoatAdEventType;
import com.moat.analytics.mobile.vrv.MoatFactory;
import com.moat.analytics.mobile.vrv.ReactiveVideoTracker;
import com.moat.analytics.mobile.vrv.ReactiveVideoTrackerPlugin;

/**
 * Moat reactive video analytics adapter.
 */
class MoatVideoTracker extends AdPlayerAdapter<ReactiveVideoTracker, AdPlayerAdapter.TimedPlayer> {

    protected MoatVideoTracker(@NonNull TimedPlayer player, String adUrl) {
        super(player, adUrl);
    }

    @Override
    protected void setUp() {

        // Any Throwable from the Moat factory or plugin is swallowed here, which leaves view
        // unassigned, so start and tearDown skip their work.
        try {
            MoatFactory moatFactory = MoatFactory.create();

            ReactiveVideoTrackerPlugin reactiveVideoPlugin =
                    new ReactiveVideoTrackerPlugin(adUrl);

            view = moatFactory.createCustomTracker(reactiveVideoPlugin);
        } catch (Throwable t) {
            // NOOP
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    void start(int event, float volume) {
        if (view != null) {
            // Codes not listed below are ignored. Each dispatched event carries the player
            // position truncated to int.
            switch (event) {
                case 0:
                    // Event 0 starts tracking with the duration truncated to int and the player
                    // itself as the View. A TimedPlayer that is not also a View would throw
                    // ClassCastException here.
                    view.trackVideoAd(params, (int) player.getDuration(), (View) player);
                    break;
                case 14:
                    view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, (int) player.getPosition()));
                    break;
                case 3:
                    view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_START, (int) player.getPosition()));
                    break;
                case 15:
                    view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, (int) player.getPosition()));
                    break;
                case 16:
                    view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, (int) player.getPosition()));
                    break;
                case 1:
                    view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, (int) player.getPosition()));
                    break;
                case 4:
                    view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, (int) player.getPosition()));
                    break;
                case 10:
                    // Events 10 and 11 set the tracker's volume to Moat's fixed muted and unmuted
                    // values instead of dispatching an event.
                    view.setPlayerVolume(MoatAdEvent.VOLUME_MUTED);
                    break;
                case 11:
                    view.setPlayerVolume(MoatAdEvent.VOLUME_UNMUTED);
                    break;
                case 6:
                    view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, (int) player.getPosition()));
                    break;
                case 7:
                    view.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, (int) player.getPosition()));
                    break;
                case 13:
                    // Only event 13 reads the volume argument, widening it to double.
                    view.setPlayerVolume((double) volume);
                    break;
            }
        }
    }

    @Override
    protected void tearDown() {
        if (view != null) {
            // Clearing view after stopping turns a second tearDown, and any later start, into a
            // no-op.
            view.stopTracking();
            view = null;
        }
    }
}
