/*
 * Connects an ad's JavaScript in an AdWebView to the native AdView by exposing an MRAID 2.0 object
 * under jsInterfaceName. Page calls reach the inner MraidJsInterface through a BridgeHost wrapper,
 * whose first call marks the ad as MRAID and notifies the detect listener. Native events go back
 * as "mraid.notify..." JavaScript strings that executeJavascript posts to the main thread and
 * loads into the container. The bridge owns the internal state, viewability, cached sizes and
 * property objects; onReady must run before the size and position getters return data.
 * Synchronized methods of the inner class lock the inner object, while the outer synchronized
 * methods lock the bridge itself.
 */
package com.garrotor.advert.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDJavascriptInterface;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MraidJsBridge;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.internal.mraidtools.DeviceSupport;
import com.garrotor.advert.internal.mraidtools.Dialogs;
import com.garrotor.advert.internal.mraidtools.DownloadImageHandler;
import com.garrotor.advert.internal.mraid.CalendarEvent;
import com.garrotor.advert.internal.mraid.ExpandProperties;
import com.garrotor.advert.internal.mraid.InvalidPropertyException;
import com.garrotor.advert.internal.mraid.OrientationProperties;
import com.garrotor.advert.internal.mraid.OrientationListener;
import com.garrotor.advert.internal.mraid.Position;
import com.garrotor.advert.internal.mraid.ResizeProperties;
import com.garrotor.advert.internal.mraid.JsonSize;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandlers.SmsHandler;
import com.garrotor.advert.internal.urlhandlers.TelHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandlerRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as the JavaScript-facing MRAID object and also as the BridgeHost's first-call listener.
 */
public class MRAIDBridge implements BridgeHost.FirstCallListener {
	/**
	 * Returned verbatim by getVersion to the ad's script.
	 */
	private static final String mraidVersion = "2.0";

	/**
	 * Global name under which page JavaScript reaches jsInterface; initJavascriptInterface
	 * registers it.
	 */
	static final String jsInterfaceName = "inova_android_mraid";

	/**
	 * Holds the BridgeHost proxy rather than the raw MraidJsInterface, so native close() goes
	 * through the same wrapper as page calls.
	 */
	private final MRAIDJavascriptInterface jsInterface;
	private AdWebView container;
	/**
	 * Weak, so the bridge does not keep the ad view alive; every use checks get() for null.
	 */
	private WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);

	/**
	 * Created lazily by getExpandPropertiesObject and, while not expanded, reset to full-screen
	 * size by updateScreenSizes.
	 */
	private ExpandProperties expandProperties;
	/**
	 * Stays null until a setResizeProperties call parses without error; resize refuses to run
	 * while it is null.
	 */
	private ResizeProperties resizeProperties;

	/**
	 * defaultPosition, maxSize, screenSize and visibleArea are null until onReady or a size change
	 * fills them; the JavaScript getters report an error while they are null.
	 */
	private Position defaultPosition;
	private JsonSize maxSize;
	private JsonSize screenSize;
	private Rect visibleArea;

	private DeviceSupport deviceSupport;

	/**
	 * Written by the page through useCustomClose and pushed to the MraidHandler by
	 * callHandlerUseCustomChanged.
	 */
	private boolean useCustomClose = false;
	private boolean adViewDestroyed = false;
	/**
	 * Latches to true on the first detection and is never reset.
	 */
	private boolean mraidAdDetected = false;

	private OrientationProperties orientationProperties;
	private WeakReference<OrientationListener> orientationListenerRef = new WeakReference<OrientationListener>(
			null);
	private WeakReference<MraidHandler> mraidHandlerRef = new WeakReference<>(null);
	private MRAIDListener mraidListener = null;

	private WeakReference<MraidAdDetectListener> adDetectListenerRef = new WeakReference<>(null);

	/**
	 * EXPANDED_WEBVIEW_LOADING counts as expanded for toMraidState, AdSdkState and viewability,
	 * but stateToString reports it to JavaScript as "loading".
	 */
	public static enum InternalState {
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, EXPANDED_WEBVIEW_LOADING, WEBVIEW_DESTROYED
	}

	public static enum AdType {
		INLINE, INTERSTITIAL, SPLASH_AD
	}

	private AdType placementType;
	/**
	 * Last viewability value sent to JavaScript; setViewableState compares against it so repeated
	 * values send no event.
	 */
	private boolean viewable;
	private InternalState state;

	/**
	 * Keeps a reference to each download listener whose download has not yet reported completion
	 * or failure.
	 */
	private List<DownloadImageHandler.DownloadImageHandlerListener> downloadListeners;

	private Context getContainerContext() {
		return container.getContext();
	}

	public void setContainer(AdWebView container) {
		this.container = container;
	}

	public AdWebView getContainer() {
		return container;
	}

	private void initOrientationProperties() {
		orientationProperties = new OrientationProperties(true, OrientationProperties.ForceOrientation.NONE);
	}

	/**
	 * Starts in LOADING and not viewable; adView must be non-null because its context and
	 * hardware-acceleration flag are read at once.
	 */
	public MRAIDBridge(AdType type, AdView adView, AdWebView container) {
		placementType = type;
		adViewRef = new WeakReference<AdView>(adView);
		this.container = container;
		state = InternalState.LOADING;
		viewable = false;
		deviceSupport = new DeviceSupport(adView.getContext(), adView.isHardwareAccelerationEnabled());

		// The bridge registers itself as the proxy's first-call listener, which routes into
		// markMraidAdDetected.
		BridgeHost proxy = new BridgeHost(new MraidJsInterface());
		proxy.setFirstCallListener(this);
		jsInterface = proxy;
		initOrientationProperties();
	}

	//adds js interface to container page
	public void initJavascriptInterface(AdWebView adWebView) {
		// WebView makes an added interface visible to page JavaScript from the next page load, so
		// this must run before the ad content is loaded.
		adWebView.addJavascriptInterface(jsInterface, MRAIDBridge.jsInterfaceName);
	}

	public synchronized void setState(InternalState state) {  
		this.state = state;                                      
		// Keeps the SDK-wide expanded flag in step with every state write; both expanded variants
		// set it, and any other state clears it.
		AdSdkState.setAdExpanded((state == InternalState.EXPANDED) | (state == InternalState.EXPANDED_WEBVIEW_LOADING));
	}

	public void close() {
		// Routes through the proxy, so native closes get the same state and placement checks as a
		// close from JavaScript.
		jsInterface.close();
	}

	public boolean isAdViewDestroyed() {
		return adViewDestroyed;
	}

	public void onAdViewDetached() {
		// Detaching only forces viewability off; an event is sent only if the ad was viewable.
		setViewableState(false);
	}

	public void onAdViewDestroyed() {
		adViewDestroyed = true;
	}

	private void notifyLeaveApplication() {
		// Posted because JavascriptInterface methods run on a WebView background thread, while
		// view callbacks need the main thread.
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AdView adView = adViewRef.get();
				if (adView != null) {
					adView.onLeaveApplication();
				}
			}
		});
	}

	// maps the internal state to the public MRAID state
	private MRAIDState toMraidState(InternalState state) {
		// LOADING and WEBVIEW_DESTROYED both fall through to MRAIDState.LOADING.
		switch (state) {
		case DEFAULT:
			return MRAIDState.DEFAULT;
		case HIDDEN:
			return MRAIDState.HIDDEN;
		case EXPANDED:
		case EXPANDED_WEBVIEW_LOADING:
			return MRAIDState.EXPANDED;
		case RESIZED:
			return MRAIDState.RESIZED;
		default:
			return MRAIDState.LOADING;
		}
	}

	private void executeJavascript(final String command) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The destroyed check runs when the posted task executes, not when it is queued,
				// so a script queued before destruction is dropped.
				if (!container.isDestroyed()) {
					container.loadUrl("javascript:" + command);
				}
			}
		});
	}

	private void runOnMainThread(Runnable runnable) {
		// Every post goes to the same main looper, so notifications reach the page in the order
		// they were requested.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	// called to notify mraid ready event
	public void onReady() {
		Logger.logDebug("MRAID onReady");
		// Screen sizes come first because updateDefaultPosition returns early while visibleArea is
		// still null.
		updateScreenSizes();
		updateDefaultPosition();
		// The default position is computed in a task posted to the ad view, so it may be stored
		// after the ready event has been queued.
		executeJavascript("mraid.notifyReadyEventListeners();");
	}

	// called to notify mraid error event
	public void onError(String message, String action) {
		// escape the message so it stays inside the javascript string literal
		String safeMessage = message == null ? null
				: message.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		// The message is escaped for a single-quoted literal: it's becomes it\'s. A null message
		// is formatted by %s as the text null.
		executeJavascript(String.format("mraid.notifyErrorEventListeners('%s','%s');", safeMessage, action));
		Logger.logDebug(String.format("MRAID error - action = [%s] message = [%s]", action, message));
	}

	// called to notify state change events
	public void onStateChange(final InternalState state) {
		Logger.logDebug("MRAID onStateChange: " + state);
		// The page gets the lowercase name from stateToString, while the listener gets the
		// MRAIDState mapping. The listener is copied to a local so a later setMraidListener does
		// not change the queued call.
		executeJavascript(String.format("mraid.notifyStateChangeEventListeners('%s');", stateToString(state)));

		final MRAIDListener mraidListenerFinal = mraidListener;
		if (mraidListenerFinal != null) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					mraidListenerFinal.onStateChange(toMraidState(state));
				}
			});
		}
	}

	// called to notify viewable visibility change events
	public void onViewableChange(boolean isVisible) {
		Logger.logDebug("MRAID onViewableChange: " + isVisible);
		// %b writes the bare literals true or false into the script.
		executeJavascript(String.format("mraid.notifyViewableChangeEventListeners(%b);", isVisible));
	}

	// called to notify viewable size change events
	public void onSizeChange(int width, int height) {
		Logger.logDebug("MRAID onSizeChange " + width + " x " + height + " (in pixels)");
		// Pixel sizes are converted with Utils.dipFromPix using the context found by
		// findVisibleContext before they reach JavaScript.
		Context context = findVisibleContext();
		executeJavascript(String.format("mraid.notifySizeChangeEventListeners(%d,%d);",
				Utils.dipFromPix(context, width), Utils.dipFromPix(context, height)));
	}

	public synchronized void setStateAndNotify(InternalState state) {
		// The state is stored first, so getState answers with the new value during the callbacks.
		// Viewability is then recomputed from it; for example, entering RESIZED turns viewable on.
		setState(state);
		onStateChange(state);
		updateViewableState();
	}

	/**
	 * LOADING, EXPANDED_WEBVIEW_LOADING and WEBVIEW_DESTROYED all fall through to "loading".
	 */
	private String stateToString(InternalState state) {
		switch (state) {
		case DEFAULT:
			return "default";
		case HIDDEN:
			return "hidden";
		case EXPANDED:
			return "expanded";
		case RESIZED:
			return "resized";
		default:
			return "loading";
		}
	}

	WeakReference<AdView> getAdViewRef() {
		return adViewRef;
	}

	public void setMraidHandler(MraidHandler mraidHandler) {
		// The argument must be non-null, since getClass is called on it for the log.
		Logger.logDebug("MRAID mraid handler: " + mraidHandler.getClass());
		mraidHandlerRef = new WeakReference<>(mraidHandler);
	}

	public MraidHandler getMraidHandler() {
		return mraidHandlerRef == null ? null : mraidHandlerRef.get();
	}

	public void setMraidListener(final MRAIDListener mraidListener) {
		// Held as a strong reference, unlike the handler, the ad view and the detect listener.
		Logger.logDebug("MRAID mraid listener: " + (mraidListener != null ? mraidListener.getClass() : "null"));
		this.mraidListener = mraidListener;
	}

	public void setMraidAdDetectListener(MraidAdDetectListener mraidAdDetectListener) {
		adDetectListenerRef = new WeakReference<>(mraidAdDetectListener);
	}

	public void callHandlerClose() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// On the main thread, the handler is told first, then the ad view; either is
				// skipped if it has been collected.
				MraidHandler handler = mraidHandlerRef.get();
				if (handler != null) {
					handler.onClose();
				}

				AdView adView = adViewRef.get();
				if (adView != null) {
					adView.onMraidClose();
				}
			}
		});
	}

	public void callHandlerUseCustomChanged() {
		// The handler is captured now, but useCustomClose is read when the task runs, so a change
		// made in between is delivered instead.
		final MraidHandler handler = mraidHandlerRef.get();
		if (handler == null) {
			return;
		}

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				handler.onUseCustomCloseChanged(useCustomClose);
			}
		});
	}

	public void appOnAdViewVisibilityChanged(int visibility) {
		// INVISIBLE and GONE both force viewability off at once; only VISIBLE recomputes it from
		// state and on-screen area.
		if (visibility != View.VISIBLE) {
			setViewableState(false);
			return;
		}

		updateViewableState();
	}

	private void updateViewableState() {
		// RESIZED and both expanded states count as viewable and HIDDEN does not. DEFAULT uses
		// getLocalVisibleRect, which is true when any part of the ad view is on screen. LOADING,
		// or DEFAULT with the ad view collected, leaves the value unchanged.
		if (state == InternalState.RESIZED) {
			setViewableState(true);
			return;
		}

		if (state == InternalState.HIDDEN) {
			setViewableState(false);
			return;
		}

		if (state == InternalState.EXPANDED || state == InternalState.EXPANDED_WEBVIEW_LOADING) {
			setViewableState(true);
			return;
		}

		AdView attachedAdView = adViewRef.get();
		if (state == InternalState.DEFAULT && attachedAdView != null) {
			setViewableState(attachedAdView.getLocalVisibleRect(new Rect()));
		}
	}

	private void setViewableState(boolean changedState) {
		if (viewable == changedState) {
			return;
		}

		viewable = changedState;
		onViewableChange(viewable);
	}

	public synchronized void setViewable(boolean isViewable) {
		// Unlike setViewableState, this sends the event even when the value has not changed.
		viewable = isViewable;
		onViewableChange(isViewable);
	}

	public synchronized InternalState getStateType() {
		return state;
	}

	public synchronized boolean getUseCustomClose() {
		return useCustomClose;
	}

	public DeviceSupport getDeviceSupport() {
		return deviceSupport;
	}

	private Context findVisibleContext() {
		// The handler's context wins, for example while content is shown by the handler; otherwise
		// the parent view's context is used, and null is returned when neither exists.
		MraidHandler mraidHandler = mraidHandlerRef.get();
		if (mraidHandler != null) {
			Context mraidHandlerContext = mraidHandler.getVisibleContext();
			if (mraidHandlerContext != null) {
				return mraidHandlerContext;
			}
		}

		AdView attachedAdView = adViewRef.get();
		if (attachedAdView != null) {
			ViewParent parent = attachedAdView.getParent();
			if (parent != null) {
				return ((View) parent).getContext();
			}
		}

		return null;
	}

	// called when we need to check for mraid new size
	public synchronized void appOnSizeChanged(int width, int height) {
		// Sizes are ignored until the ad leaves LOADING, so no size event precedes the ready
		// event.
		if (state == InternalState.LOADING) {
			return;
		}

		updateScreenSizes();

		// In DEFAULT, or for full-screen placements, the size passed in is reported. An inline ad
		// that is resized or expanded reports the container's size instead, because the container
		// is then laid out apart from the ad view.
		if (state == InternalState.DEFAULT || placementType == AdType.INTERSTITIAL || placementType == AdType.SPLASH_AD) {
			onSizeChange(width, height);
		} else {
			onSizeChange(container.getWidth(), container.getHeight());
		}
	}

	// called to update screen sizes used by getDefaultPosition, getCurrentPosition, getMaxSize, getScreenSize
	private synchronized void updateScreenSizes() {
		AdView adView = adViewRef.get();
		if (adView == null) {
			return;
		}

		// Outside the expanded states, expand properties return to full-screen size and are
		// flagged as default. While expanded they are left alone, so the values in use are not
		// overwritten.
		if (expandProperties != null && state != InternalState.EXPANDED && state != InternalState.EXPANDED_WEBVIEW_LOADING) {
			Point screenSize = Utils.getScreenSize(adView.getContext());
			expandProperties.setWidth(Utils.dipFromPix(adView.getContext(), screenSize.x));
			expandProperties.setHeight(Utils.dipFromPix(adView.getContext(), screenSize.y));
			expandProperties.setIsDefaultSize(true);
		}

		final Context context = adView.getContext();

		// maxSize comes from the visible area and screenSize from the full screen, both in dip;
		// the visible area is also kept in pixels for computePosition.
		visibleArea = Utils.getVisibleArea(context);
		maxSize = new JsonSize( 
				Utils.dipFromPix(context, visibleArea.right - visibleArea.left),
				Utils.dipFromPix(context, visibleArea.bottom - visibleArea.top));
		Point screen = Utils.getScreenSize(context);
		screenSize = new JsonSize(Utils.dipFromPix(context, screen.x),
				Utils.dipFromPix(context, screen.y));
		Logger.logDebug("MRAID updateScreenSizes - maxSize: " + maxSize.getWidth() + "x" + maxSize.getHeight() + ", screenSize: "
				+ screenSize.getWidth() + "x" + screenSize.getHeight());
	}

	// recomputes the default position from the ad view's current location
	synchronized void updateDefaultPosition() {
		if (visibleArea == null) {
			return;
		}

		final AdView adView = adViewRef.get();
		if (adView == null) {
			return;
		}

		// Queued on the ad view's UI thread so getLocationInWindow is read there rather than on
		// the calling thread.
		adView.post(new Runnable() {
			@Override
			public void run() {
				setDefaultPosition(computePosition(adView));
				Logger.logDebug(
						"MRAID defaultPosition: " + defaultPosition.getX() + ", " + defaultPosition.getY() + "  "
								+ defaultPosition.getWidth() + "x" + defaultPosition.getHeight());
			}
		});
	}

	synchronized void setDefaultPosition(Position position) {
		defaultPosition = position;
	}

	public synchronized Rect getVisibleArea() {
		return visibleArea;
	}

	public synchronized ExpandProperties getExpandPropertiesObject() throws IllegalStateException {
		// Reports the error to the page and also throws; the inner-class callers catch the
		// exception.
		if (state == InternalState.LOADING) {
			onError("getExpandProperties called while state is still loading", "getExpandProperties");
			throw new IllegalStateException("Cannot be called while state == loading");
		}

		// The first call after loading creates properties sized to the full screen in dip.
		if (expandProperties == null) {
			Context context = getContainerContext();

			Point screen = Utils.getScreenSize(context);
			int width = Utils.dipFromPix(context, screen.x);
			int height = Utils.dipFromPix(context, screen.y);
			expandProperties = new ExpandProperties(width, height, null);
		}

		return expandProperties;
	}

	public synchronized void setOrientationPropertiesListener(
			WeakReference<OrientationListener> orientationPropertiesListener) {
		// The caller supplies the weak reference itself, so the bridge never holds the orientation
		// listener strongly.
		orientationListenerRef = orientationPropertiesListener;
	}

	public synchronized OrientationProperties getOrientationPropertiesObj() {
		return orientationProperties;
	}

	public synchronized JsonSize getMaxSizeObj() {
		return maxSize;
	}

	public synchronized JsonSize getScreenSizeObj() {
		return screenSize;
	}

	public synchronized ResizeProperties getResizePropertiesObj() {
		return resizeProperties;
	}

	public synchronized Position getCurrentPositionObj() {
		// An inline ad gets no position before the visible area is known; getCurrentPosition turns
		// that into an empty string.
		if (visibleArea == null && placementType == AdType.INLINE) {
			return null;
		}

		// An inline ad that is not in DEFAULT is measured by its container, which is what is shown
		// while resized or expanded; every other case measures the ad view.
		if (state != InternalState.DEFAULT && placementType != AdType.INTERSTITIAL
				&& placementType != AdType.SPLASH_AD) {
			return computePosition(container);
		} 

		AdView adView = adViewRef.get();
		if (adView == null) {
			return null;
		}

		return computePosition(adView);
	}

	/**
	 * Inline ads that are not expanded get coordinates relative to the visible area, for example
	 * window y 300 with visibleArea.top 75 gives 225 before dip conversion. Expanded and
	 * full-screen placements keep window coordinates. visibleArea must be non-null on the
	 * subtracting path.
	 */
	private Position computePosition(View v) {
		int[] location = new int[2];
		v.getLocationInWindow(location); //position relative to the top left corner of the window
		if ((placementType != AdType.SPLASH_AD) && (placementType != AdType.INTERSTITIAL)
				&& (state != InternalState.EXPANDED && state != InternalState.EXPANDED_WEBVIEW_LOADING)) {
			location[0] -= visibleArea.left;
			location[1] -= visibleArea.top;
		}

		Context context = getContainerContext();
		return new Position(Utils.dipFromPix(context, location[0]),
				Utils.dipFromPix(context, location[1]), Utils.dipFromPix(context, v.getWidth()),
				Utils.dipFromPix(context, v.getHeight()));
	}

	public synchronized Position getDefaultPositionObj() {
		return defaultPosition;
	}

	public synchronized AdType getPlacementTypeObj() {
		return placementType;
	}

	private void addDownloadListener(DownloadImageHandler.DownloadImageHandlerListener listener) {
		// Created on first use.
		if (downloadListeners == null) {
			downloadListeners = new ArrayList<DownloadImageHandler.DownloadImageHandlerListener>();
		}
		downloadListeners.add(listener);
	}

	private void removeDownloadListener(DownloadImageHandler.DownloadImageHandlerListener listener) {
		if (downloadListeners == null) {
			return;
		}

		downloadListeners.remove(listener);
	}

	private void downloadImage(String uri) {
		// The listener removes itself from downloadListeners on either outcome.
		DownloadImageHandler.DownloadImageHandlerListener listener = new DownloadImageHandler.DownloadImageHandlerListener() {
			@Override
			public void onFail(String fileUrl) {
				removeDownloadListener(this);
			}

			@Override
			public void onCompleted(String fileUrl) {
				removeDownloadListener(this);
			}
		};
		addDownloadListener(listener);
		// The application context is passed, so the download is not tied to the container's
		// activity.
		DownloadImageHandler handler = new DownloadImageHandler(listener, getContainerContext().getApplicationContext(),
				uri);
		handler.startDownload();
	}

	private void notifyClose(final InternalState state) {
		// Copied to a local so the queued close callback uses the listener present at the time of
		// the call.
		final MRAIDListener mraidListenerFinal = mraidListener;
		if (mraidListenerFinal != null) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					mraidListenerFinal.onClose(toMraidState(state));
				}
			});
		}
	}

	@Override
	public void onFirstCall() {
		markMraidAdDetected();
	}

	/**
	 * A second route to detection; both routes go through markMraidAdDetected, which notifies the
	 * listener at most once.
	 */
	public void onMraidJsRequested() {
		markMraidAdDetected();
	}

	private void markMraidAdDetected() {
		if (mraidAdDetected) {
			return;
		}

		mraidAdDetected = true;
		// The detect listener is called directly on the calling thread, not posted to the main
		// thread.
		MraidAdDetectListener listener = adDetectListenerRef.get();
		if (listener != null) {
			listener.onMraidAdDetected();
		}
	}

	public boolean isMraidAd() {
		return mraidAdDetected;
	}

	/**
	 * Implemented by whoever shows the ad outside its inline slot; it also supplies the context
	 * preferred by findVisibleContext.
	 */
	public interface MraidHandler {
		void onUseCustomCloseChanged(boolean useCustomClose);
		void onClose();
		Context getVisibleContext();
	}

	public interface MraidAdDetectListener {
		void onMraidAdDetected();
	}

	/**
	 * Methods marked JavascriptInterface are callable from page JavaScript and run on a WebView
	 * background thread, so UI work is posted to the main thread.
	 */
	private class MraidJsInterface implements MraidJsBridge {
		@JavascriptInterface
		public synchronized String getState() {
			String result = stateToString(state);
			Logger.logDebug("MRAID getState: " + result);
			return result;
		}

		@JavascriptInterface
		public String getVersion() {
			return MRAIDBridge.mraidVersion;
		}

		@JavascriptInterface
		public synchronized String getPlacementType() {
			// SPLASH_AD is also reported as "interstitial".
			return placementType == AdType.INLINE ? "inline" : "interstitial";
		}

		@JavascriptInterface
		public synchronized void useCustomClose(boolean value) {
			Logger.logDebug("MRAID useCustomClose: " + value);
			useCustomClose = value;
			callHandlerUseCustomChanged();
		}

		@JavascriptInterface
		public synchronized void expand() {
			// A null uri is passed on to AdView.expand.
			expand(null);
		}

		@JavascriptInterface
		public synchronized void expand(String uri) {
			Logger.logDebug("MRAID expand()");
			final String url = uri;
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Checked on the main thread when the task runs, not when it is queued. Only
					// inline ads in DEFAULT or RESIZED get through, and the state changes only if
					// AdView.expand reports success.
					if ((state == InternalState.LOADING)
							|| (state == InternalState.EXPANDED_WEBVIEW_LOADING)
							|| (state == InternalState.EXPANDED)
							|| (state == InternalState.HIDDEN)
							|| ((placementType == AdType.INTERSTITIAL) || (placementType == AdType.SPLASH_AD))) {
						return;
					}

					AdView adView = adViewRef.get();
					if (adView == null) {
						return;
					}

					if (adView.expand(url)) {
						setStateAndNotify(InternalState.EXPANDED);
					}
				}
			});
		}

		@JavascriptInterface
		public synchronized void resize() {
			Logger.logDebug("MRAID resize()");
			// These cases return silently; missing properties and expanded state are reported as
			// errors.
			if ((state == InternalState.LOADING) || (state == InternalState.HIDDEN)
					|| (placementType == AdType.INTERSTITIAL) || (placementType == AdType.SPLASH_AD)) {
				return;
			}

			if (resizeProperties == null) {
				onError("resize properties are not setted", "resize");
				return;
			}

			if ((state == InternalState.EXPANDED) || (state == InternalState.EXPANDED_WEBVIEW_LOADING)) {
				onError("Ad is in expanded state", "resize");
				return;
			}
			final AdView adView = adViewRef.get();
			if (adView == null) {
				return;
			}
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the main thread and moves to RESIZED only if the ad view reports
					// that the resize succeeded.
					if (adView.resizeWebView()) {
						setStateAndNotify(InternalState.RESIZED);
					}
				}
			});
		}

		@JavascriptInterface
		public synchronized void setResizeProperties(String json) {
			Logger.logDebug("MRAID setResizeProperties: " + (json != null ? json : ""));
			// A fresh object is parsed, so a failed parse leaves the previous resizeProperties in
			// place.
			ResizeProperties properties = new ResizeProperties();
			try {
				properties.parseFromJson(json);
				resizeProperties = properties;
			} catch (JSONException e) {
				onError(e.getMessage(), "setResizeProperties");
			} catch (MissingPropertyException e) {
				onError(e.getMessage(), "setResizeProperties");
			} catch (InvalidPropertyException e) {
				onError(e.getMessage(), "setResizeProperties");
			}
		}

		@JavascriptInterface
		public synchronized String getResizeProperties() {
			if (resizeProperties == null) {
				onError("Resize properties has never been setted", "getResizeProperties");
				// With no properties set, the page receives an empty string plus an error event.
				return "";
			}

			String result = "";
			try {
				result = resizeProperties.getJson();
			} catch (JSONException e) {
				onError("generating json failed", "getExpandProperties");
			}
			return result;
		}

		@JavascriptInterface
		public synchronized void close() {
			Logger.logDebug("MRAID close()");
			// Closing from LOADING or HIDDEN does nothing, and splash ads ignore close.
			if ((state == InternalState.LOADING) || (state == InternalState.HIDDEN)) {
				return;
			}

			if (placementType == AdType.SPLASH_AD) {
				return;
			}

			// An interstitial closes by telling the handler, moving to HIDDEN and then notifying
			// the listener.
			if (placementType == AdType.INTERSTITIAL) {
				callHandlerClose();
				setStateAndNotify(InternalState.HIDDEN);
				updateViewableState();
				notifyClose(InternalState.HIDDEN);
				return;
			}

			// For an inline ad that was resized or expanded, it returns to DEFAULT. The ad view's
			// size and viewability are then reported even when it was already in DEFAULT.
			if (state != InternalState.DEFAULT) {
				callHandlerClose();
				setStateAndNotify(InternalState.DEFAULT);
				notifyClose(InternalState.DEFAULT);
			}

			AdView adView = adViewRef.get();
			if (adView != null) {
				onSizeChange(adView.getWidth(), adView.getHeight());
				updateViewableState();
			}
		}

		@JavascriptInterface
		public synchronized boolean isViewable() {
			return viewable;
		}

		@JavascriptInterface
		public synchronized void open(String url) {
			Logger.logDebug("MRAID open: " + url);
			// Without a context the URL is silently ignored.
			final Context context = findVisibleContext();
			if (context == null) {
				return;
			}
			UrlHandler.Listener openerListener = new UrlHandler.Listener() {
				@Override
				public void onTriggered() {
					notifyLeaveApplication();
				}
			};

			// The SMS, telephone and browser openers are registered in that order, with the
			// browser opener last. All of them call notifyLeaveApplication when triggered.
			UrlHandlerRegistry urlHandler = new UrlHandlerRegistry();
			urlHandler.addUrlOpener(new SmsHandler(context, openerListener));
			urlHandler.addUrlOpener(new TelHandler(context, openerListener));
			urlHandler.addUrlOpener(new BrowserUrlOpener(context, openerListener)); //default opener

			urlHandler.handleUrl(url);
		}

		@JavascriptInterface
		public synchronized void setExpandProperties(String json) {
			Logger.logDebug("MRAID setExpandProperties: " + (json != null ? json : ""));

			ExpandProperties properties;
			try {
				properties = getExpandPropertiesObject();
			} catch (Exception e) {
				onError("called while ad is still in loading state", "setExpandProperties");
				return;
			}

			try {
				// Clearing the flag before parsing means JSON without a custom-close key leaves it
				// null, so useCustomClose is changed only when the page sent a value.
				properties.setUseCustomClose(null);
				properties.parseFromJson(json);
				Boolean usesCustomClose = properties.isUseCustomClose();
				if (usesCustomClose != null) {
					useCustomClose(usesCustomClose);
				}
			} catch (JSONException e) {
				onError("parsing properties failed", "setExpandProperties");
			}
		}

		@JavascriptInterface
		public synchronized String getExpandProperties() {
			Logger.logDebug("MRAID getExpandProperties()");

			ExpandProperties properties;
			try {
				properties = getExpandPropertiesObject();
			} catch (Exception e) {
				onError("called while ad is still in loading state", "getExpandProperties");
				return "";
			}

			String result = "";
			try {
				result = properties.getJson();
			} catch (JSONException e) {
				onError("parsing properties failed", "getExpandProperties");
			}
			return result;
		}

		@JavascriptInterface
		public synchronized void setOrientationProperties(String json) {
			try {
				Logger.logDebug("MRAID setOrientationProperties: " + (json != null ? json : ""));
				// The shared object is reset and then parsed in place, and the posted listener
				// reads it back at run time, so it sees the latest contents.
				orientationProperties.resetToDefault();
				orientationProperties.parseFromJson(json);
				final OrientationListener orientationListener = orientationListenerRef.get();
				if (orientationListener != null) {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							orientationListener.onOrientationPropertiesChanged(getOrientationPropertiesObj());
						}
					});
				}
			} catch (JSONException e) {
				onError("parsing properties failed", "setOrientationProperties");
			}
		}

		@JavascriptInterface
		public synchronized String getOrientationProperties() {
			String result = "";
			try {
				result = orientationProperties.getJson();
			} catch (JSONException e) {
				onError("parsing properties failed", "getOrientationProperties");
			}
			return result;
		}

		@JavascriptInterface
		public synchronized String getMaxSize() {
			// Before onReady there is nothing to report; the page gets null plus an error event.
			if (maxSize == null) {
				onError("called before mraid is ready", "getMaxSize");
				return null;
			}
			Logger.logDebug("MRAID getMaxSize(), return " + maxSize.getWidth() + "x" + maxSize.getHeight());

			try {
				return maxSize.getJson();
			} catch (JSONException e) {
				return "";
			}
		}

		@JavascriptInterface
		public synchronized String getScreenSize() {
			if (screenSize == null) {
				onError("called before mraid is ready", "getScreenSize");
				return null;
			}
			Logger.logDebug("MRAID getScreenSize(), return " + screenSize.getWidth() + "x" + screenSize.getHeight());

			try {
				return screenSize.getJson();
			} catch (JSONException e) {
				return "";
			}
		}

		@JavascriptInterface
		public synchronized String getCurrentPosition() {
			try {
				Position position = getCurrentPositionObj();
				// A missing position becomes an empty string rather than null.
				return position == null ? "" : position.getJson();
			} catch (JSONException e) {
				return "";
			}
		}

		@JavascriptInterface
		public synchronized String getDefaultPosition() {
			// Filled asynchronously after onReady, so it can still be null just after the ready
			// event.
			if (defaultPosition == null) {
				onError("called before mraid is ready", "getDefaultPosition");
				return null;
			}

			try {
				return defaultPosition.getJson();
			} catch (JSONException e) {
				return "";
			}
		}

		@JavascriptInterface
		public synchronized boolean supports(String type) {
			Logger.logDebug("MRAID supports(" + (type != null ? type : "null") + ")");
			return deviceSupport.isSupported(type);
		}

		@JavascriptInterface
		public synchronized void storePicture(final String uri) {
			// After a null check and a context check, the user is asked first. Yes starts the
			// download, and No sends an error event.
			if (uri == null) {
				onError("URI is not defined", "storePicture");
				return;
			}

			Context visibleContext = findVisibleContext();
			if (visibleContext == null) {
				onError("ad view is not attached to window", "storePicture");
				return;
			}
			Logger.logDebug("MRAID storePicture: " + uri);
			Dialogs.showConfirmationDialog(visibleContext, new Dialogs.ConfirmationDialogListener() {
				@Override
				public void onConfirmed() {
					downloadImage(uri);
				}

				@Override
				public void onCancel() {
					onError("User cancelled download", "storePicture");
				}
			}, "Add picture to gallery?", "Yes", "No");
		}

		@JavascriptInterface
		public synchronized void createCalendarEvent(String json) {
			Logger.logDebug("MRAID createCalendarEvent: " + (json != null ? json : "null"));
			// The support check comes before parsing, so unsupported devices never parse the
			// event.
			if (!deviceSupport.isCalendarSupported()) {
				onError("Calendar is not supported", "createCalendarEvent");
				return;
			}
			CalendarEvent event = new CalendarEvent();
			try {
				event.parseFromJson(json);
				Context visibleContext = findVisibleContext();
				if (visibleContext == null) {
					onError("ad view is not attached to window", "createCalendarEvent");
					return;
				}
				// Leaving the application is reported only after startActivity returns.
				visibleContext.startActivity(event.createCalendarIntent());
				notifyLeaveApplication();
			} catch (JSONException e) {
				onError(e.getMessage(), "createCalendarEvent");
			} catch (MissingPropertyException e) {
				onError(e.getMessage(), "createCalendarEvent");
			} catch (IllegalArgumentException e) {
				onError(e.getMessage(), "createCalendarEvent");
			}
		}

		/**
		 * These two methods accept listener changes from JavaScript without native bookkeeping.
		 */
		@JavascriptInterface
		public void onAddEventListener() {
			// Intentionally empty implementation
		}

		@JavascriptInterface
		public void onRemoveEventListener() {
			// Intentionally empty implementation
		}

		@JavascriptInterface
		public synchronized void playVideo(String uri) {
			if (uri == null) {
				onError("URI is undefined", "playVideo");
				return;
			}
			Logger.logDebug("MRAID playVideo: " + uri);

			try {
				// Opens the URI with any app that handles video MIME types; if none exists, an
				// error event is sent to the page.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(uri), "video/*");
				Context context = findVisibleContext();
				if (context == null) {
					onError("ad view is not attached to window", "playVideo");
					return;
				}
				context.startActivity(i);
				notifyLeaveApplication();
			} catch (ActivityNotFoundException e) {
				onError("Video cannot be played", "playVideo");
			}
		}
	}
}
