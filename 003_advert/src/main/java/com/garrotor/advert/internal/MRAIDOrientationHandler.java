/*
 * Keeps the hosting activity's requested screen orientation in line with MRAID orientation
 * properties. The constructor registers the handler with the bridge, and property changes arrive
 * in onOrientationPropertiesChanged. A forced orientation is applied through applyOrientation, and
 * an allowed change unlocks the orientation. Otherwise the current orientation is locked: the
 * configuration's portrait or landscape value is combined with the display rotation to choose a
 * normal or reverse lock.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import com.garrotor.advert.internal.mraid.OrientationListener;
import com.garrotor.advert.internal.mraid.OrientationProperties;

import java.lang.ref.WeakReference;

public class MRAIDOrientationHandler implements OrientationHandler, OrientationListener {
	
	private Activity activity;
	private MRAIDBridge mraidBridge;
	
	public MRAIDOrientationHandler(Activity activity, MRAIDBridge mraidBridge) {
		this.activity = activity;
		this.mraidBridge = mraidBridge;
		// Only a weak reference is handed over, so this registration alone does not keep the
		// handler reachable.
		mraidBridge.setOrientationPropertiesListener(new WeakReference<OrientationListener>(this));
	}

	@Override
	public void applyOrientation() {
		// Reads the bridge's current properties rather than a passed-in object; NONE and any other
		// value leave the requested orientation as it is.
		switch(mraidBridge.getOrientationPropertiesObj().getForceOrientation()) {
		case LANDSCAPE:
			Logger.logDebug("MRAID ExpandedAd force orientation LANDSCAPE");
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case PORTRAIT:
			Logger.logDebug("MRAID ExpandedAd force orientation PORTRAIT");
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			Logger.logDebug("MRAID ExpandedAd force orientation NONE");
			break;
		}
	}

	@Override
	public void onOrientationPropertiesChanged(OrientationProperties props) {
		Logger.logDebug("MRAID ExpandedAd allow orientation: " + props.isAllowOrientationChange() + ", force: " + props.getForceOrientation());
		
		// if the developer has locked the orientation through mraid, use that
		if (props.getForceOrientation() != OrientationProperties.ForceOrientation.NONE) {
			applyOrientation();
		}
		else if(props.isAllowOrientationChange()) {
			// if the developer hasn't locked it, but allows it to change - unlock the orientation
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else {
			// the dev has specified allowOrientationChange=false - they do not want the
			// orientation to change. lock it to the current orientation.
			
			int rotation = Integer.MAX_VALUE;
			// Below API 8 the rotation stays Integer.MAX_VALUE, which matches neither ROTATION_0
			// nor the second argument, so the reverse branch runs; since that is also below API 9,
			// lockPortrait and lockLandscape fall back to the plain orientation.
			boolean hasApi8 = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

			if (hasApi8) {
				rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			}
			applyOrientationLock(rotation, Surface.ROTATION_90);

			// the rotation may have changed in the meantime.
			// if that's the case, try to lock the orientation again.
			if (hasApi8 && activity.getWindowManager().getDefaultDisplay().getRotation() != rotation) {
				// Retries with the original rotation but with ROTATION_270 as the non-reverse
				// case. For example, a landscape configuration with rotation 270 first requests
				// REVERSE_LANDSCAPE, and if the display then reports another rotation, this call
				// requests LANDSCAPE.
				applyOrientationLock(rotation, Surface.ROTATION_270);
			}
		}	
	}
	
	private void applyOrientationLock(int rotation, int nextRotation) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (rotation == Surface.ROTATION_0 || rotation == nextRotation) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				lockPortrait();
			}
		} else {
			if (rotation == Surface.ROTATION_0 || rotation == nextRotation) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				lockLandscape();
			}
		}
	}
	
	/**
	 * Reverse orientations exist from API 9; the lint suppression covers the newer constant, which
	 * is used only behind the version check.
	 */
	@SuppressLint("InlinedApi")
	private void lockPortrait() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@SuppressLint("InlinedApi")
	private void lockLandscape() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}
