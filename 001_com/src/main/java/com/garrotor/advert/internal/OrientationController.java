/*
 * Applies an ad's orientation properties to the host Activity through setRequestedOrientation. The
 * constructor registers this object with the MraidController, so later property changes arrive in
 * onOrientationPropertiesChanged. That method either forces portrait or landscape, unlocks
 * rotation, or locks the screen to the side it currently shows. Every request goes through
 * setOrientation, which swallows exceptions.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import com.garrotor.advert.internal.mraid.OrientationListener;
import com.garrotor.advert.internal.mraid.OrientationProperties;

import java.lang.ref.WeakReference;

public class OrientationController implements OrientationHandler, OrientationListener {

    private final Activity activity;

    private final MraidController controller;

    public OrientationController(Activity activity, MraidController controller) {
        this.activity = activity;
        this.controller = controller;

        // The controller gets only a weak reference, so this object receives updates only while
        // something else keeps it reachable.
        this.controller.setOrientationListenerRef(new WeakReference<OrientationListener>(this));
    }

    @Override
    public void applyOrientation() {
        OrientationProperties orientationProperties = controller.getOrientationProperties();
        OrientationProperties.ForceOrientation forceOrientation = orientationProperties.getForceOrientation();

        // NONE has no case here, so it leaves the requested orientation unchanged.
        switch (forceOrientation) {
            case LANDSCAPE:
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case PORTRAIT:
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @Override
    public void onOrientationPropertiesChanged(OrientationProperties properties) {

        // A forced orientation takes priority over isAllowOrientationChange.
        if (properties.getForceOrientation() != OrientationProperties.ForceOrientation.NONE) {
            applyOrientation();
        } else if (properties.isAllowOrientationChange()) {
            setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        } else {
            // Reads the display rotation before locking, so the lock can be checked against it
            // afterwards.
            int lastRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            applyRotation(lastRotation, Surface.ROTATION_90);

            // If locking changed the rotation, lock again using the other side
            int currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            if (currentRotation != lastRotation) {
                // The retry still passes the rotation read before locking, but now treats 270 as
                // the normal side. For example, a landscape configuration at rotation 270 first
                // locks reverse landscape (270 is neither 0 nor 90). If the rotation then changes,
                // the retry locks plain landscape.
                applyRotation(lastRotation, Surface.ROTATION_270);
            }
        }
    }

    /**
     * Keeps the current portrait or landscape configuration and picks its normal or reverse form.
     * Rotation 0 or sideAngle selects the normal form; any other rotation selects the reverse. For
     * example, portrait at ROTATION_180 locks reverse portrait.
     */
    private void applyRotation(int rotation, int sideAngle) {

        Configuration cfg = activity.getResources().getConfiguration();

        if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == sideAngle) {
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                lockReversePortrait();
            }
        } else {
            if (rotation == Surface.ROTATION_0 || rotation == sideAngle) {
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                lockReverseLandscape();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void lockReverseLandscape() {
        setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    @SuppressLint("InlinedApi")
    private void lockReversePortrait() {
        setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    private void setOrientation(Activity activity, int screenOrientation) {
        // Failures to change the orientation are ignored
        try {
            activity.setRequestedOrientation(screenOrientation);
        } catch (Exception ignored) {
        }
    }
}
