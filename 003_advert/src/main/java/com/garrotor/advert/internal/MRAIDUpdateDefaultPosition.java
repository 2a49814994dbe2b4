/*
 * Forwards global layout events of an ad view to its MRAID controller so that its default position
 * is updated, routing each event through a ScrollTask trigger.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class MRAIDUpdateDefaultPosition implements ViewTreeObserver.OnGlobalLayoutListener {
	
	private ScrollTask updateTask;
	
	public MRAIDUpdateDefaultPosition(AdView adView) {
		// The view is held weakly; once it is collected, triggered tasks do nothing.
		final WeakReference<AdView> adViewRef = new WeakReference<AdView>(adView);
		
		updateTask = new ScrollTask(adView) {
			@Override
			protected void execute() {
				AdView adView = adViewRef.get();
				if( null == adView )
					return;
				MraidController mraidBridge = adView.getMraidBridge();
	        	if( null != mraidBridge ) {
	        		mraidBridge.updateDefaultPosition();
	        	}
			}
		};
	}
	
	@Override
	public void onGlobalLayout() {
		updateTask.trigger();
	}

}
