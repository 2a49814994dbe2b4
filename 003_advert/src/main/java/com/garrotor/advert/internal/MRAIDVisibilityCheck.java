package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * <p>
 * This class listens to the global layout listener of the view tree
 * observer and fires the visibility check
 * </p>
 * 
 * 
 */
public class MRAIDVisibilityCheck implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * <p>
	 * The debounce check task
	 * </p>
	 */
	private ScrollTask visibilityTask;

	/**
	 * <p>
	 * Create a new visibility check tracking listener
	 * </p>
	 * 
	 * @param adView
	 *            the main adview for the visibility check
	 */
	public MRAIDVisibilityCheck(AdView adView) {
		// A weak reference keeps this registered listener from holding the AdView. A collected
		// view or a missing bridge makes execute a no-op.
		final WeakReference<AdView> adViewRef = new WeakReference<AdView>(adView);

		this.visibilityTask = new ScrollTask(adView) {
			@Override
			protected void execute() {
				AdView adView = adViewRef.get();
				if (null == adView)
					return;
				MraidController mraidBridge = adView.getMraidBridge();
				// The value sent is View.getVisibility(), so only the flag is reported, not the
				// on-screen area.
				if (null != mraidBridge)
					mraidBridge.appOnAdViewVisibilityChanged(adView.getVisibility());
			}
		};
	}

	@Override
	public void onGlobalLayout() {
		// Every layout pass funnels through the debouncer rather than calling the bridge directly.
		this.visibilityTask.trigger();
	}
}
