/*
 * A base set of activity lifecycle hooks that an activity forwards its callbacks to; most hooks do
 * nothing here. The bridge holds the forwarded activity and an opaque intent data object. The
 * activity must be set with setActivity before onCreate, because onCreate uses it to turn on
 * hardware acceleration on API 21 and later. Visibility is reported through onVisible and
 * onHidden, and onDestroy drops the activity reference.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class ActivityBridge {
	
	private Activity activity;
	private Object intentData;

	public void onCreate(Bundle bundle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// getActivity() must already return the activity here, or getWindow() throws a
			// NullPointerException.
			getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
			);
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		
	}
	
	public void onRestart() {
		
	}
	
	/**
	 * Depending on AdUtils.isInMultiWindow, visibility follows either start/stop or
	 * resume/pause, never both. Each transition therefore fires one hook.
	 */
	public void onResume() {
		if (!AdUtils.isInMultiWindow(activity)) {
			onVisible();
		}
	}
	
	public void onStart() {
		if (AdUtils.isInMultiWindow(activity)) {
			onVisible();
		}
	}
	
	protected void onVisible() {
		
	}
	
	public void onStop() {
		if (AdUtils.isInMultiWindow(activity)) {
			onHidden();
		}
	}
	
	public void onPause() {
		if (!AdUtils.isInMultiWindow(activity)) {
			onHidden();
		}
	}
	
	protected void onHidden() {
		
	}
	
	public void finish() {
		
	}
	
	public void onDestroy() {
		// Clears the reference so the bridge does not keep the destroyed activity; getActivity()
		// returns null from here on.
		activity = null;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		
	}
	
	public Object getSystemService(String name) {
		// Returns no system services.
		return null;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public Activity getActivity() {
		return activity;
	}

	public void setIntentData(Object data) {
		intentData = data;
	}
	
	public Object getIntentData() {
		return intentData;
	}
	
	public OrientationHandler getOrientationHandler() {
		// Returns a new handler on each call, and its applyOrientation does nothing.
		return new OrientationHandler() {

			@Override
			public void applyOrientation() {}
			
		};
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false reports the key event as not handled.
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false reports the touch as not handled.
		return false;
	}
	
}
