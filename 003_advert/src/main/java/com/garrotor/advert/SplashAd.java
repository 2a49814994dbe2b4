package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;

/**
 * The SplashAd class represents one splash ad unit in your app.
 * <p>
 * Create the SplashAd object and request an ad:
 * 
 * <pre>
 * {@code
 *              SplashAd splashAd = new SplashAd(this);
 *              splashAd.requestAd();
 * }
 * </pre>
 * 
 * SplashAd will handle background loading of the ad for you and will show it in {@link SplashAdActivity}
 * for the default duration or the one set with {@link #setDuration(int)}.
 */
public class SplashAd implements CustomOptions {
	
	private Context context;
	private String adKeyword;
	private SplashAdListener listener;
	private boolean isTrackListener;
	private VerveAdApi api;
	private SplashAdView splashAdView;
	
	private int timeout;
	private int duration;
	
	private String scheme;
	private String customQuery;
	
	private boolean showSplashImage;
	
	/**
	 * Shared across all SplashAd instances so a later request reuses the view still held by an
	 * open SplashAdActivity. Weak, so it never keeps a released view alive.
	 */
	static WeakReference<SplashAdView> currentAdView = new WeakReference<SplashAdView>(null);
	
	/**
	 * Constructs a new object of SplashAd class.
	 * 
	 * @param activity The activity that the ad will be displayed in.
	 */
	public SplashAd(Activity activity) {
		this.context = activity;
		this.api = null;
	}
	
	/**
	 * Constructs a new object of SplashAd class.
	 * 
	 * @param context The context that the ad will be displayed in.
	 * @param api A {@link VerveAdApi} instance.
	 */
	public SplashAd(Context context, VerveAdApi api) {
		this.context = context;
		this.api = api;
	}
	
	/**
	 * Used to set the keyword that affects which ad is displayed.
	 * 
	 * @param adKeyword A keyword representing the ad to display.
	 */
	public void setAdKeyword(String adKeyword) {
		this.adKeyword = adKeyword;
	}

	/**
	 * Set the listener to receive events for the SplashAd.
	 * The first time the splash ad is displayed is when onAdReady() is called on the listener.
	 * 
	 * @param listener Listener to use for splash ad events.
	 */
	public void setSplahAdListener(SplashAdListener listener) {
		this.listener = listener;
		isTrackListener = this.listener instanceof SplashAdTrackListener;
	}

	/**
	 * Set the timeout before cancelling the splash ad request (in milliseconds).
	 * The default value is 1500 milliseconds, which means that the ad activity will be closed
	 * if the splash ad request is not succeeded within 1.5 seconds.
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Set the time the splash ad is displayed (in milliseconds).
	 * The default value is 4000 milliseconds.
	 * 
	 * @param duration
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Display the verve_splash image from your package while the splash ad is loading.
	 * By default set to false.
	 * 
	 * @param showSplashImage
	 */
	public void setShowSplashImage(boolean showSplashImage) {
		this.showSplashImage = showSplashImage;
	}

	/**
	 * Initiate a splash ad request and start splash ad activity.
	 * 
	 * @see #requestAd(AdRequest)
	 */
	public void requestAd() {
		requestAd(null, false, false);
	}

	/**
	 * Initiate a splash ad request and start splash ad activity.
	 * A new {@link SplashAdView} is created only if no splash ad view is currently in use.
	 * 
	 * @param adRequest The ad request used in this ad network cycle.
	 */
	public void requestAd(AdRequest adRequest) {
		requestAd(adRequest, false, false);
	}

	private void requestAd(AdRequest adRequest, boolean showFeedbackButton, boolean isAdminMode) {
		// A view that is still referenced is reused as is; the id, size, scheme, custom query and
		// click listener are applied only when a new view is created here.
		splashAdView = currentAdView.get();
		if (splashAdView == null) {
			splashAdView = api == null ? new SplashAdView(context) : new SplashAdView(context, api);
			splashAdView.setId(R.id.splash_ad_view);
			splashAdView.setSplashAdSize(getSplashAdSize());
			splashAdView.setScheme(scheme);
			splashAdView.setCustomQuery(customQuery);
			splashAdView.setAdClickedListener(new AdClickedListener() {
				@Override
				public boolean onAdClicked(Ad ad, Uri uri) {
					return true;
				}
			});
		}

		// Listener and keyword are replaced on every request, even on a reused view, so only the
		// most recent SplashAd gets the load events.
		splashAdView.setAdListener(new AdLoadListener());
		splashAdView.setAdKeyword(adKeyword);
		currentAdView = new WeakReference<SplashAdView>(splashAdView);

		// A view with a parent is already added to an open SplashAdActivity, so a second activity
		// is not started.
		if (splashAdView.getParent() == null) {
			SplashAdActivity.SplashIntentBuilder intentBuilder = new SplashAdActivity.SplashIntentBuilder(context);
			// Only positive values reach the intent; zero or negative leaves the activity defaults
			// of 1500 ms timeout and 4000 ms duration.
			if (timeout > 0) {
				intentBuilder.setTimeout(timeout);				
			}
			if (duration > 0) {
				intentBuilder.setDuration(duration);				
			}
			if (adRequest != null) {
				intentBuilder.setAdRequest(adRequest);
			}
			intentBuilder.setShowSplashImage(showSplashImage);
			Intent intent = intentBuilder.setFeedbackButton(showFeedbackButton).setAdminMode(isAdminMode).build();
			this.context.startActivity(intent);
		} else {
			Logger.logDebug("Splash ad: activity is already opened");
		}
	}

	/**
	 * @return the context assigned to this SplashAd.
	 */
	public Context getContext() {
		return this.context;
	}

	/**
	 * @return the size of splash ad depending on the type of device (tablet or phone).
	 */
	public FullscreenAdSize getSplashAdSize() {
		return Utils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
	}
	
	@Override
	public void setScheme(String scheme) {
		this.scheme = scheme;		
	}

	@Override
	public void setCustomQuery(String customQuery) {
		this.customQuery = customQuery;	
	}

	private class AdLoadListener implements AdListener {

		@Override
		public void onAdLoaded(AdResponse response) {
			Logger.logDebug("SplashAd loaded");
		}

		@Override
		public void onAdError(AdError error) {
			Logger.logDebug("SplashAd error");
			if (listener != null) {
				// isTrackListener is fixed in setSplahAdListener, so it always matches the current
				// listener.
				if (isTrackListener) {
					((SplashAdTrackListener)listener).onAdFailed(error);
				} else {
					listener.onAdFailed();
				}
			}
		}

		@Override
		public void onNoAdReturned(AdResponse response) {
			Logger.logDebug("SplashAd no ad");
			if (listener != null) {
				if (isTrackListener) {
					((SplashAdTrackListener)listener).onAdFailed(response);
				} else {
					listener.onAdFailed();
				}
			}
		}

		@Override
		public void onAdPageFinished() {
			Logger.logDebug("SplashAd is ready");
			// Detaching here makes onAdReady fire at most once per request.
			splashAdView.setAdListener(null);
			if (listener != null) {
				listener.onAdReady();
			}
		}
	}
}
