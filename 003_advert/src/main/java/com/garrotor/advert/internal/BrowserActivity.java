/*
 * Shows an expanded ad full screen inside an activity bridge. onCreate reads the launch Extras and
 * takes one of two paths: it detaches the web view handed over by the launcher, remembering that
 * view's parent and layout params, or it builds a new ExpandedWebView and points the bridge at it.
 * The view goes into a centred container sized from the bridge's expand properties, with a close
 * control on top. The back key and the close control both call the bridge's close, and onClose,
 * registered as a view callback, puts a borrowed view back and finishes. onDestroy releases only a
 * view created here and hands the bridge back the web view it had before.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.mraid.ExpandProperties;

import java.lang.ref.WeakReference;

/**
 * An activity launched by another activity. Displays an expanded ad and uses the mraidbridge
 * events to inform javascript about the expansion when it's ready.
 * 
 * The ad web view is either passed in by the launching activity (and returned to its original
 * parent on close) or created here for the expand URL.
 */
public class BrowserActivity extends ActivityBridge
	implements AdWebView.SizeChangeListener, MraidController.ViewCallbacks
{
	/**
	 * A special class for launching data for the expanded activity.
	 */
	public static class Extras {
		/**
		 * Carrier for the launching data; any field may be null, and a null bridge makes onCreate
		 * finish the activity at once.
		 */
		private MraidController mraidBridge;
		private AdBridgeController adBridge;
		private String url;
		/**
		 * When set, the activity borrows this view from its current parent instead of creating
		 * one.
		 */
		private AdWebView webView;
		private ExpandedAdClickHandler adClickListenerObserver;

		public Extras(final MraidController mraidBridge, final AdBridgeController adBridge, final String url,
			final AdWebView webView, final ExpandedAdClickHandler adClickListenerObserver)
		{
			this.mraidBridge = mraidBridge;
			this.adBridge = adBridge;
			this.url = url;
			this.webView = webView;
			this.adClickListenerObserver = adClickListenerObserver;
		}

		public MraidController getMraidBridge() {
			return mraidBridge;
		}

		public AdBridgeController getAdBridge() {
			return adBridge;
		}
	
		public String getUrl() {
			return url;
		}
		
		public AdWebView getWebView() {
			return webView;
		}
		
		public  ExpandedAdClickHandler getAdClickListenerObserver() {
			return adClickListenerObserver;
		}
	}

	private ExpandedAdClickHandler adClickListenerObserver;
	private ViewGroup.LayoutParams originalLayoutParams;
	/**
	 * Weak so that this activity does not keep a borrowed view's original parent alive; it holds
	 * null until a view is borrowed.
	 */
	private WeakReference<ViewGroup> parentRef = new WeakReference<ViewGroup>(null);
	private AdWebView webView;
	/**
	 * The web view the bridge pointed at before a new one was created here; onDestroy gives it
	 * back to the bridge.
	 */
	private AdWebView originalContainer;
	private MraidController mraidBridge;
	private boolean webViewReused; // When true, we've been passed an adwebview from the launching activity. When false, a new web view was created here
	private String url;
	private RelativeLayout expandedContainer;
	private CloseControlView closeControl;
	private OrientationController orientationHandler;

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Activity activity = getActivity();

        Extras data = (Extras) getIntentData();
        if (data != null) {
            url = data.getUrl();
            webView = data.getWebView();
            mraidBridge = data.getMraidBridge();
            adClickListenerObserver = data.getAdClickListenerObserver();

            // A handed-over view must leave its parent before this layout can add it, so its
            // parent and layout params are kept for onClose.
            if (webView != null) {
                webViewReused = true;
                ViewGroup parent = (ViewGroup) webView.getParent();
                parentRef = new WeakReference<ViewGroup>(parent);
                originalLayoutParams = webView.getLayoutParams();
                parent.removeView(webView);
            } else {
                webViewReused = false;
                if (mraidBridge != null) {
                    // Creation reads and replaces the bridge's web view, so it only runs when a
                    // bridge was passed.
                    getOrCreateWebView();
                }
            }
        }

        // Without a bridge nothing can be shown, so the SDK is marked inactive and the activity
        // finishes before any window setup.
        if (mraidBridge == null) {
            AdSdkState.setActive(false);
            activity.finish();
            return;
        }

        // Window features must be requested before setContentView below, or the platform rejects
        // them.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mraidBridge.getDeviceFeatures().setInlineVideoEnabled(true);
        }
        // Registers this activity for the close, custom-close and host-context callbacks
        // implemented below.
        mraidBridge.setViewCallbacks(this);

        // Setup the expanded view
		activity.setContentView(createLayout());

		// Must follow createLayout, because it fills the expandedContainer that createLayout
		// creates.
		setupExpandedView();

        // The view already exists by now, so this returns it; its size changes reach the bridge
        // through onViewSizeChanged.
        getOrCreateWebView().setOnSizeChangeListener(new WeakReference<>((AdWebView.SizeChangeListener)this));

        // create the default orientation handler
        orientationHandler = new OrientationController(getActivity(), mraidBridge);
    }
	
	private ViewGroup createLayout() {
		Activity activity = getActivity();
		RelativeLayout layout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        // An alpha of 70 out of 255 gives a translucent black backdrop around an ad smaller than
        // the screen.
        layout.setBackgroundColor(Color.argb(70, 0, 0, 0));
        
        // These wrap-content params are replaced by updateExpandedSize, which also centres the
        // container.
        expandedContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		expandedContainer.setLayoutParams(rlParams);
        layout.addView(expandedContainer);
		return layout;
	}
    
	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.resumeAd();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (webView != null) {
			// The same pause for a reused view and one created here; the latter is released in
			// onDestroy.
			webView.pauseAd();
		}
	}

    @Override
    public OrientationHandler getOrientationHandler() {
        if (orientationHandler != null) {
            return orientationHandler;
        } else {
            return super.getOrientationHandler();
        }
    }

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the screen size, so the container is clamped again against the new
		// bounds.
		updateExpandedSize();
	}

	private boolean isBridgeDestroyed() {
		// A missing bridge counts as destroyed.
		return mraidBridge == null || mraidBridge.isDestroyed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// We've created the WebView here. So, we need to release it.
		if (!webViewReused) {
			// A view created here is released, and the bridge gets back its earlier view unless
			// the bridge is already destroyed.
			destroyAdWebView();
			
			if (mraidBridge != null && !mraidBridge.isDestroyed()) {
				mraidBridge.setWebView(originalContainer);
			}
			
		} else {
			// The WebView belongs to the launching activity; it is only
			// destroyed here when the bridge is already destroyed.
			if (isBridgeDestroyed()) {
				destroyAdWebView();
			}
			
			// Drops the reference so this activity no longer holds the launcher's view.
			webView = null;
		}
	}
	
	private void destroyAdWebView() {
		if (webView != null) {
			webView.release();
			webView = null;
		}
	}


	private void setupExpandedView() {
		Activity activity = getActivity();
		AdWebView expandedView = getOrCreateWebView();
		// Sizes the container before the view is added, so the first layout pass already uses the
		// expand size.
		updateExpandedSize();

		// Index 0 keeps the web view beneath the close control, which is added afterwards.
		expandedContainer.addView(expandedView, 0, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// The default close indicator shows only when the ad has not asked for a custom close;
		// onCustomCloseChanged updates it later.
		closeControl = new CloseControlView(activity,
			"top-right", new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mraidBridge.close();
			}
		}, !mraidBridge.isUseCustomClose());

		expandedContainer.addView(closeControl);

		// When an expand URL was passed, the bridge state is set to 5 before loading, and
		// ExpandedWebView's client reads that state when it reports the load.
		if (url != null) {
			mraidBridge.setState(5);
			expandedView.openUrl(url);
		}
	}

	private void updateExpandedSize() {
		Activity activity = getActivity();
		
		Point size = AdUtils.getScreenSize(activity);
		int screenWidthPix = size.x;
		int screenHeightPix = size.y;
		
        ExpandProperties expandProperties = mraidBridge.ensureExpandProperties();

		// The default size expands to the full width and height of the parent;
		// otherwise the requested size is limited to the screen size.
        RelativeLayout.LayoutParams lpExAdView;
		// For example, if 400 dp converts to 800 px on a 720 px wide screen, the width is clamped
		// to 720. A negative converted size also falls back to the full screen dimension.
		if (expandProperties.isSizeUnset()) {
			lpExAdView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			int exWidthPix = AdUtils.dpToPx(activity, expandProperties.getWidth());
			int exHeightPix = AdUtils.dpToPx(activity, expandProperties.getHeight());
			Logger.logDebug("MRAID exWidthPix " + exWidthPix);
			
			if (exWidthPix > screenWidthPix || exWidthPix < 0) {
				exWidthPix = screenWidthPix;
			}
			
			if (exHeightPix > screenHeightPix || exHeightPix < 0) {
				exHeightPix = screenHeightPix;
			}
			
			lpExAdView = new RelativeLayout.LayoutParams(exWidthPix, exHeightPix);
		}
		
		// Centres the container in the full-screen backdrop, whether it is full size or clamped.
		lpExAdView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpExAdView.addRule(RelativeLayout.CENTER_VERTICAL);
		expandedContainer.setLayoutParams(lpExAdView);
	}

	private AdWebView getOrCreateWebView() {
		// The first call creates the view and swaps it into the bridge; later calls return the
		// same instance.
		if (webView != null) {
			return webView;
		} 

        webView = new ExpandedWebView(getActivity(), mraidBridge, adClickListenerObserver);
		// Saved before the swap so onDestroy can restore it.
		originalContainer = mraidBridge.getWebView();
		mraidBridge.setWebView(webView);
		
		return webView;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
		// Back goes through the bridge's close, the same path as the close control, and the event
		// is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && mraidBridge != null) {
			mraidBridge.close();
			return true;
		}

		return super.onKeyDown(keyCode, evt);
	}
	
	@Override
	public void onClose() {
		
		// A borrowed view moves back to its original parent at index 0 with its saved layout
		// params; if that parent has been collected, the view is only detached.
		if (webViewReused) {
			// remove webview from ExpandedAdActivity
			ViewGroup expandedParent = (ViewGroup) webView.getParent();
			expandedParent.removeView(webView);

			// Put the adWebView back in it's original parent
			ViewGroup parent = parentRef.get();
			if (parent != null) {
				parent.addView(webView, 0, originalLayoutParams);
			}
		}
		
		getActivity().finish();
	}
	
	@Override
	public Context getHostContext() {
		return getActivity();
	}
	
	@Override
	public void onCustomCloseChanged(final boolean useCustomClose) {
		// Inverted because the default indicator is hidden whenever the ad draws its own close.
		closeControl.setShowDefaultIndicator(!useCustomClose);
	}
	
	@Override
	public void onViewSizeChanged(int widthPix, int heightPix, int oldwidth, int oldheight) {
		// Only the new pixel size goes to the bridge; the old size is ignored.
		if (mraidBridge != null) {
			mraidBridge.onSizeChanged(widthPix, heightPix);
		}
	}
}
