/*
 * Requests a screen orientation for an expanded MRAID ad's activity, based on the orientation
 * properties held by the MraidController. The constructor registers this object as the
 * controller's orientation listener, so property changes arrive through
 * onOrientationPropertiesChanged. A forced orientation is applied through reset(). With no forced
 * orientation, the activity is either unlocked or pinned to its current side by applyRotationLock.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Surface;

import com.garrotor.advert.internal.mraid.OrientationListener;
import com.garrotor.advert.internal.mraid.OrientationProperties;

import java.lang.ref.WeakReference;

/**
 * Gets and applies current orientation info for ExpandedAd activities
 */
public class ExpandedOrientationController implements Resettable, OrientationListener {

    private Activity activity;
    private MraidController mraidBridge;

    public ExpandedOrientationController(Activity activity, MraidController mraidBridge) {
        this.activity = activity;
        this.mraidBridge = mraidBridge;
        // The controller is given only a WeakReference, so registering does not keep this object
        // alive; the caller must hold it for as long as it wants updates.
        mraidBridge.setOrientationListener(new WeakReference<OrientationListener>(this));
    }

    @Override
    public void reset() {
        // Reads the controller's properties, not any argument, so it can be called at any time to
        // apply them again. NONE keeps whatever orientation the activity last requested.
        OrientationProperties.ForceOrientation newOrientation = mraidBridge.getOrientationProperties2().getForceOrientation();
        switch (newOrientation) {
            case LANDSCAPE:
                AdLog.debug("MRAID ExpandedAd force orientation LANDSCAPE");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case PORTRAIT:
                AdLog.debug("MRAID ExpandedAd force orientation PORTRAIT");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case NONE:
            default:
                AdLog.debug("MRAID ExpandedAd force orientation NONE");
                break;
        }
    }

    @Override
    public void onOrientationPropertiesChanged(OrientationProperties orientationProperties) {
        AdLog.debug("MRAID ExpandedAd allow orientation: " + orientationProperties.isAllowOrientationChange() + ", force: " + orientationProperties.getForceOrientation());

        if (orientationProperties.getForceOrientation() != OrientationProperties.ForceOrientation.NONE) {
            reset();
        } else {
            if (orientationProperties.isAllowOrientationChange()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // MAX_VALUE matches no Surface rotation, so below FROYO applyRotationLock always
                // takes its reverse branch. The lockReverse methods then fall back to plain
                // PORTRAIT or LANDSCAPE, because those API levels are also below GINGERBREAD.
                int baseScreenRotation = Integer.MAX_VALUE;
                boolean get8AndUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
                if (get8AndUp)
                    baseScreenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

                // Rotation 0 or 90 keeps the plain orientation and any other rotation picks the
                // reverse one; for example, landscape at ROTATION_270 requests REVERSE_LANDSCAPE.
                applyRotationLock(baseScreenRotation, Surface.ROTATION_90);

                if (get8AndUp) {
                    // If the rotation changed after the first request, the lock is applied again
                    // with ROTATION_270 as the match, so a starting rotation of 270 now gives the
                    // plain orientation.
                    int currentRotationDegrees = activity.getWindowManager().getDefaultDisplay().getRotation();
                    if (currentRotationDegrees != baseScreenRotation) {
                        applyRotationLock(baseScreenRotation, Surface.ROTATION_270);
                    }
                }
            }
        }
    }

    /**
     * The side, portrait or landscape, comes from the current configuration.
     */
    private void applyRotationLock(int baseScreenRotation, int currentRotationDegrees) {
        boolean isPortrait = activity.getResources().getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (isPortrait) {
            if (baseScreenRotation == Surface.ROTATION_0 || baseScreenRotation == currentRotationDegrees) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                lockReversePortrait();
            }
        } else {
            if (baseScreenRotation == Surface.ROTATION_0 || baseScreenRotation == currentRotationDegrees) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                lockReverseLandscape();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void lockReversePortrait() {
        // REVERSE constants are requested only from GINGERBREAD on; older levels get the plain
        // orientation of the same side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @SuppressLint("InlinedApi")
    private void lockReverseLandscape() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

}
