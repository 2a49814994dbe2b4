package com.garrotor.advert;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garrotor.advert.internal.ActivityClassNames;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.MraidController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Requests interstitial ads and displays them in a separate activity.<br/><br/>
 * <b>Example usage:</b><br/><br/>
 *
 * InterstitialAd interstitialAd = new InterstitialAd(this, FullscreenAdSize.PHONE);<br/>
 * interstitialAd.setAdKeyword("Advertising");<br/>
 * interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
 *
        public void onAdReady() {
            interstitialAd.display();
        }
 
        public void onAdFailed() {}
 
        public void onAdDismissed() {}
 
        public void onLeaveApplication() {}<br/>
    });<br/>
    <br/>
    interstitialAd.requestAd(request);
 *
 */
public class InterstitialAd {
    
    /**
     * This is set only after a request call succeeds and is reset by cleanUp. Being weak, it does
     * not keep the view alive on its own.
     */
    static WeakReference<InterstitialAdView> currentAd;
    private Context context;
    private InterstitialAdView adView;
    private VerveAdApi api;
    private FullscreenAdSize interstitialAdSize;
    private InterstitialAdListener interstitialAdListener;
    private MRAIDListener mraidListener;
    private OnLeaveApplicationListener onLeaveApplicationListener;
    private String adKeyword;
    private String scheme;
    private String customQuery;
    
    public InterstitialAd(Context context) {
        this.context = context;
        // A null api makes requestAd build the view with the context-only constructor.
        this.api = null;
        this.interstitialAdSize = FullscreenAdSize.PHONE;
    }
    
    public InterstitialAd(Context context, FullscreenAdSize intAdSize) {
        this.context = context;
        this.api = null;
        this.interstitialAdSize = intAdSize;
    }
    
    public InterstitialAd(Context context, VerveAdApi api) {
        this.context = context;
        this.api = api;
        this.interstitialAdSize = FullscreenAdSize.PHONE;
    }
    
    public InterstitialAd(Context context, VerveAdApi api, FullscreenAdSize intAdSize) {
        this.context = context;
        this.api = api;
        this.interstitialAdSize = intAdSize;
    }

	/**
	 * Sets mraid listener
	 * @param mraidListener
	 */
	public void setMraidListener(MRAIDListener mraidListener) {
		this.mraidListener = mraidListener;
		
		// A listener set before the first request is kept in the field and applied when the view
		// is created.
		if  (adView != null) 
			adView.setMraidListener(mraidListener);
	}

	/**
	 * Sets on leave app listener
	 * @param onLeaveApplicationListener
	 */
	public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveApplicationListener) {
		this.onLeaveApplicationListener = onLeaveApplicationListener;
		
		if  (adView != null) 
			adView.setOnLeaveAppListener(onLeaveApplicationListener);
	}

	/**
	 * Sets ad keyword
	 * @param adKeyword
	 */
	public void setAdKeyword(String adKeyword) {
		this.adKeyword = adKeyword;
	}

    /**
     * Sets up the size of the interstitial ad
     * @param adSize
     */
	public void setInterstitialAdSize(FullscreenAdSize adSize) {
		this.interstitialAdSize = adSize;
	}
	
	/**
     * Sets interstitial ad listener
     * @param interstitialAdListener
     */
    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
    }
    
    /**
     * Sets scheme for secure requests. Don't use this when in doubt.
     * 
     * @param scheme
     */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
    
    public void setCustomQuery(String query) {
        this.customQuery = query;
    }
    
    /**
     * Request an ad but don't show anything. You will get a callback on {@link InterstitialAdListener#onAdReady()} when the webview has loaded
     * and you can call {@link #display()} to start the activity.
     * @param adRequest Ad request
     */
    public void requestAd(AdRequest adRequest) {

        requestAd(adRequest, false, false);
        
    }
    
    private void requestAd(AdRequest adRequest, boolean showFeedbackButton, boolean isAdminMode) {
        
        // The view is created once and reused by later requests. Settings below are copied to it
        // on every request, so changes made between requests take effect.
        if (adView == null) {
            adView = api == null ? new InterstitialAdView(context) : new InterstitialAdView(context, api);
            if (mraidListener != null) {
            	adView.setMraidListener(mraidListener);
            }
            
            if (onLeaveApplicationListener != null) {
            	adView.setOnLeaveAppListener(onLeaveApplicationListener);
            }
        }

        adView.setAdKeyword(adKeyword);
        adView.setScheme(scheme);
        adView.setCustomQuery(customQuery);
        adView.setFullscreenAdSize(interstitialAdSize);
        
        // A fresh callback is installed on every request, because onAdPageFinished removes it from
        // the view.
        adView.setAdListener(new InterstitialAdCallback());
        
        // The view's requestAd is not accessible from here, so it is invoked by reflection
        try {
            // If the method is not found or the call throws, the error is only logged. No listener
            // callback fires and currentAd keeps its earlier value.
            Method method = findRequestMethod(adView.getClass(), "requestAd");
            method.setAccessible(true);
            method.invoke(adView, adRequest, showFeedbackButton, isAdminMode);
            InterstitialAd.currentAd = new WeakReference<InterstitialAdView>(adView);
        } catch (Exception e) {
            AdLog.debug("InterstitialAd:requestAd - Cannot invoke the method with reflection");
        }
        
    }
  
    /**
     * Looks up the requestAd(AdRequest, boolean, boolean) method in the class or its superclasses
     */
    private static Method findRequestMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
        try {
            // Only an exact (AdRequest, boolean, boolean) signature matches, searched from the
            // given class upward.
            return clazz.getDeclaredMethod(methodName, AdRequest.class, boolean.class, boolean.class);
        } catch (NoSuchMethodException e) {
            // Object is the last class searched. Without this stop, getSuperclass() would return
            // null and the recursion would fail on it.
            if (clazz == Object.class) 
                throw new NoSuchMethodException();
            return findRequestMethod(clazz.getSuperclass(), methodName);
        }
    }
    
    /**
     * Check if the ad has been loaded into the webview
     * 
     * @return True of ad has been loaded into the webview
     */
    public boolean isAdReady() {
        return adView != null && adView.isAdReady();
    }
    
    /**
     * Starts an activity with a transparent background and displays the retrieved ad
     */
    public void display() {
        // The view is null only before the first requestAd, so calling display() before requesting
        // throws.
        if (adView == null) {
            throw new IllegalStateException("Ad was already displayed. Make a new request");
        }
        
        // The activity is started only when the view is not yet attached to a parent. The
        // visibility change below is reported either way.
        if (adView.getParent() == null) {
            Intent intent = AdActivity.createIntent(context, 
                    ActivityClassNames.INTERSTITIAL_ACTIVITY, 
                    null, 
                    false);
            context.startActivity(intent);
        }

        MraidController mraidBridge = adView.getMraidBridge();
        if (mraidBridge != null) {
            mraidBridge.onVisibilityChanged(View.VISIBLE);
        }

    }
    
    /**
     * This method should be called whenever you're finished with an instance of the InterstitialAd 
     * in order to cancel the pending request and release resources.
     */
    public void cleanUp() {
        // The view itself is kept, so a later requestAd reuses it. The cast requires
        // InterstitialAdView to be an AdView.
        if (adView != null) {
            adView.cancelAdRequest();
            ((AdView) adView).releaseResources();
        }
        InterstitialAd.currentAd = new WeakReference<InterstitialAdView>(null);
    }
    
    /******************************************
     * 
     * callbacks
     *
     ******************************************/

    private class InterstitialAdCallback implements AdListener {

		@Override
		public void onAdLoaded(AdResponse response) {
			AdLog.debug("InterstitialAd loaded");
		}

		@Override
		public void onAdError(AdError error) {
			AdLog.debug("InterstitialAd error");
			
			if (interstitialAdListener != null) {
				interstitialAdListener.onAdFailed();
			}
		}

		@Override
		public void onNoAdReturned(AdResponse response) {
			AdLog.debug("InterstitialAd no ad");
			
			if (interstitialAdListener != null) {
				interstitialAdListener.onAdFailed();
			}
		}

		@Override
		public void onAdPageFinished() {
			AdLog.debug("InterstitialAd is ready");
			// Clearing the listener stops further view events from reaching this callback, so
			// onAdReady fires once per request.
			adView.setAdListener(null);
				
			if (interstitialAdListener != null) {
				interstitialAdListener.onAdReady();
			}
		}
    	
    }

}
