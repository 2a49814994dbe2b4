package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * Reports the ad's visibility to the MRAID bridge when the view tree scrolls.
 */
public class MRAIDViewScrollListener implements ViewTreeObserver.OnScrollChangedListener {

	private ScrollTask scrollTask;

	/**
	 * Create new instance of {@link MRAIDViewScrollListener}.
	 * 
	 * @param adView
	 *            the ad view whose visibility is reported
	 */
	public MRAIDViewScrollListener(AdView adView) {
		// A weak reference keeps this registered listener from holding the AdView. A collected
		// view or a missing bridge makes execute a no-op.
		final WeakReference<AdView> adViewRef = new WeakReference<AdView>(adView);

		scrollTask = new ScrollTask(adView) {
			@Override
			protected void execute() {
				AdView adView = adViewRef.get();
				if (null == adView)
					return;
				MraidController mraidBridge = adView.getMraidBridge();
				// This reports the View visibility flag, not how much of the ad is on screen.
				if (null != mraidBridge)
					mraidBridge.appOnAdViewVisibilityChanged(adView.getVisibility());
			}
		};

	}

	/**
	 * This method is called when the view tree is scrolled.
	 */
	public void onScrollChanged() {
		scrollTask.trigger();
	}

}
