/*
 * Connects an MRAID ad's JavaScript in a web view to the native ad view. Page calls arrive through
 * the inner bridge, wrapped in a ThrottledMraidInterface and exposed under a fixed name by
 * addJavascriptInterface. The bridge reads and changes the shared view state, placement, viewable
 * flag, sizes, positions and expand, resize and orientation properties, and asks the AdView to
 * expand or resize. Native events go back to the page as "javascript:" calls to mraid.notify…
 * functions, and to handler and listener callbacks, all posted to the main thread. onMraidReady
 * must run first: until then the size and position getters return null.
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
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.internal.actions.ActionHandler;
import com.garrotor.advert.internal.actions.DialogHelper;
import com.garrotor.advert.internal.actions.DialogHelper.ConfirmDialogListener;
import com.garrotor.advert.internal.actions.DownloadNotifier;
import com.garrotor.advert.internal.actions.DownloadNotifier.DownloadListener;
import com.garrotor.advert.internal.mraid.CalendarEvent;
import com.garrotor.advert.internal.mraid.InvalidPropertyException;
import com.garrotor.advert.internal.mraid.OrientationListener;
import com.garrotor.advert.internal.mraid.OrientationProperties;
import com.garrotor.advert.internal.mraid.Position;
import com.garrotor.advert.internal.mraid.Rectangle;
import com.garrotor.advert.internal.mraid.ResizeProperties;
import com.garrotor.advert.internal.mraid.ResizeRequest;
import com.garrotor.advert.internal.urlhandlers.MarketUrlHandler;
import com.garrotor.advert.internal.urlhandlers.SmsHandler;
import com.garrotor.advert.internal.urlhandlers.TelHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandler.Listener;
import com.garrotor.advert.internal.urlhandlers.UrlHandlerRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Being the throttled interface's ready listener lets onReady mark the ad as detected.
 */
public class MraidController implements ThrottledMraidInterface.ReadyListener {


    /**
     * stateToString has no case for EXPANDED_WEBVIEW_LOADING or WEBVIEW_DESTROYED, so the page
     * sees "loading" for both. toMraidState reports EXPANDED_WEBVIEW_LOADING as EXPANDED to
     * listeners.
     */
    public enum ViewState {
		LOADING,
		DEFAULT,
		EXPANDED,
		RESIZED,
		HIDDEN,
		EXPANDED_WEBVIEW_LOADING,
		WEBVIEW_DESTROYED
	}

	/**
	 * The page is told "interstitial" for both INTERSTITIAL and SPLASH_AD. Both full-screen
	 * placements are barred from expand and resize, and SPLASH_AD also ignores close.
	 */
	public enum PlacementType { INLINE, INTERSTITIAL, SPLASH_AD }

	/**
	 * notifyUseCustomCloseChanged and notifyClose post these callbacks to the main thread.
	 * getVisibleContext is the first source tried by findVisibleContext.
	 */
	public interface MraidHandler {
		void onUseCustomCloseChanged(final boolean useCustomClose);
		void onClose();
		Context getVisibleContext();
	}

	public interface AdDetectionListener {
		void onMraidAdDetected();
	}

	private static final String VERSION = "2.0";
	/**
	 * Name under which the throttled bridge object is exposed to the page's JavaScript.
	 */
	static final String JAVASCRIPT_INTERFACE_NAME = "inova_android_mraid";
    /**
     * Held weakly, so the controller does not keep the ad view alive. Every use calls get() and
     * skips the work when it returns null.
     */
    private WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);
	private MraidWebView webView;
	private MRAIDJavascriptInterface javascriptInterface;

	/**
	 * Changed through setState. Most readers run under the controller's lock, but the bridge's
	 * methods lock the bridge object instead.
	 */
	private ViewState state;
	private PlacementType placementType;
	/**
	 * Last viewability value sent to the page. applyViewable compares against it, so only real
	 * changes are sent.
	 */
	private boolean viewable;
    private boolean useCustomClose = false;
    private boolean ready = false;
	/**
	 * Set once by markAdDetected and never cleared, so the detection listener fires at most once.
	 */
	private boolean adDetected = false;

	/**
	 * Null until getExpandPropertiesValue creates it. updateScreenSizes then resets its size to
	 * the full screen in dp whenever the ad is not expanded.
	 */
	private ResizeProperties expandProperties;
	private OrientationProperties orientationProperties;
	/**
	 * Stays null until the page sends resize properties that parse without error. resize refuses
	 * to act while it is null.
	 */
	private ResizeRequest resizeProperties;

	private WeakReference<OrientationListener> orientationListener = new WeakReference<OrientationListener>(null);
	private WeakReference<MraidHandler> mraidHandler  = new WeakReference<MraidHandler>(null);
	/**
	 * Unlike the handler and the other listeners, this is a strong reference, and it may be null.
	 */
	private MRAIDListener mraidListener = null;
	private WeakReference<AdDetectionListener> adDetectionListener = new WeakReference<AdDetectionListener>(null);

	/**
	 * All three are in dp and stay null until onMraidReady. maxSize and screenSize are set
	 * synchronously by updateScreenSizes; defaultPosition is set later by a runnable posted to the
	 * ad view.
	 */
	private Rectangle maxSize;
	private Rectangle screenSize;
	private Position defaultPosition;

	private ActionHandler featureSupport;
	/**
	 * Created lazily. It keeps each picture-download listener strongly reachable until that
	 * download finishes or fails.
	 */
	private List<DownloadListener> calendarListeners;

	/**
	 * Display frame in pixels from AdUtils.getDisplayFrame. calculatePosition subtracts its left
	 * and top for inline ads that are not expanded.
	 */
	private Rect screenRect;

	/**
	 * The ad view must be non-null, because its context and hardware-acceleration flag are read at
	 * once. The controller starts in LOADING and not viewable. addJavascriptInterface must still
	 * be called before the page can reach the bridge.
	 */
	public MraidController(PlacementType placementType,
                           AdView adView, MraidWebView webView){
        this.placementType = placementType;
        adViewRef = new WeakReference<AdView>(adView);
		this.webView = webView;
		state = ViewState.LOADING;
		viewable = false;
        featureSupport = new ActionHandler(adView.getContext(), adView.isHardwareAccelerationEnabled());
		ThrottledMraidInterface bridge = new ThrottledMraidInterface(new MraidBridge());
		bridge.setListener(this);
		this.javascriptInterface = bridge;
        initOrientationProperties();
	}

	/**
	 * The web view's context converts pixels to dp in calculatePosition and
	 * getExpandPropertiesValue, and supplies the application context for downloads.
	 */
	private Context getActivityContext() {
		return webView.getContext();
	}

	/**
	 * Replaces the view used by evaluateJs and by calculatePosition in expanded states. The bridge
	 * is not registered on the new view; addJavascriptInterface does that.
	 */
	public void setWebView(MraidWebView webView) {
		this.webView = webView;
	}

	public MraidWebView getWebView() {
		return webView;
	}

	private void initOrientationProperties() {
		orientationProperties = new OrientationProperties(true, OrientationProperties.Orientation.NONE);
	}


	public void addJavascriptInterface(MraidWebView webView){
		webView.addJavascriptInterface(javascriptInterface, JAVASCRIPT_INTERFACE_NAME);
	}

	/**
	 * Only stores the state and updates AdSdkState, which is active only for EXPANDED and
	 * EXPANDED_WEBVIEW_LOADING. changeState also tells the page and recomputes viewability.
	 */
	public synchronized void setState(ViewState value){
		this.state = value;
		AdSdkState.setActive(value == ViewState.EXPANDED |
								value == ViewState.EXPANDED_WEBVIEW_LOADING);
	}

	/**
	 * Runs through the throttled interface, so it takes the same path as a close() call from the
	 * page.
	 */
	public void closeAd() {
		javascriptInterface.close();
	}

    public boolean isReady() {
        return ready;
    }

	/**
	 * Sends false only when the last value sent was true.
	 */
	public void resetViewable() {
		applyViewable(false);
	}

	public void setReady(){
        ready = true;
    }

	private void notifyLeaveApplication(){
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AdView adView = adViewRef.get();
				if(adView != null){
					adView.onLeaveApplication();
				}
			}
		});
	}

	/**
	 * LOADING and WEBVIEW_DESTROYED both fall to the default case, which is LOADING.
	 */
	private MRAIDState toMraidState(ViewState state){
		switch (state) {
			case DEFAULT:
				return MRAIDState.DEFAULT;
			case EXPANDED:
			case EXPANDED_WEBVIEW_LOADING:
				return MRAIDState.EXPANDED;
			case HIDDEN:
				return MRAIDState.HIDDEN;
			case RESIZED:
				return MRAIDState.RESIZED;
			default:
				return MRAIDState.LOADING;

		}

	}

	/**
	 * WebView calls must run on the main thread. The destroyed check runs when the runnable runs,
	 * because the view may be destroyed between post and run. The field is read at run time, so a
	 * view set by setWebView in between gets the script.
	 */
	private void evaluateJs(final String script){
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(!webView.isDestroyed()){
					webView.loadUrl("javascript:"+script);
				}
			}
		});

	}

	/**
	 * Every call posts, even from the main thread, so the runnable always runs later. Posts to the
	 * main looper run in the order they were made.
	 */
	private void runOnMainThread(Runnable runnable){
		new Handler(Looper.getMainLooper()).post(runnable);
	}

    /**
     * Screen sizes are computed first because updateDefaultPosition returns early while screenRect
     * is null. The default position itself arrives later through a post on the ad view.
     */
    public void onMraidReady(){
		AdLog.debug("MRAID onReady");
		updateScreenSizes();
		updateDefaultPosition();
		evaluateJs("mraid.notifyReadyEventListeners();");
	}

	/**
	 * Both strings are escaped for single quotes. For example, the message it's becomes it\'s
	 * inside the generated call.
	 */
	public void notifyError(String message, String action){
		evaluateJs(String.format("mraid.notifyErrorEventListeners('%s','%s');", escapeJsString(message), escapeJsString(action)));
		AdLog.debug(String.format("MRAID error - action = [%s] message = [%s]", action, message));
	}

	// escapes a value placed inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value){
		// A null value stays null, and String.format then writes the word null between the quotes.
		if(value == null){
			return null;
		}
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. For example, a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public void notifyStateChange(final ViewState state){
		AdLog.debug("MRAID onStateChange: "+state);
		// The page gets the string form from stateToString. The listener below gets the MRAIDState
		// form from toMraidState.
		evaluateJs(String.format("mraid.notifyStateChangeEventListeners('%s');", stateToString(state)));
        // The listener is captured now, so a setMraidListener call before the post runs does not
        // change who gets this event.
        final MRAIDListener listener = mraidListener;
        if(listener != null){
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChange(toMraidState(state));
                }
            });
        }
	}

	public void notifyViewableChange(boolean state){
		AdLog.debug("MRAID onViewableChange: " + state);
		// %b writes the boolean as the literal true or false.
		evaluateJs(String.format("mraid.notifyViewableChangeEventListeners(%b);", state));
	}


	public void notifySizeChange(int width, int height){
		AdLog.debug("MRAID onSizeChange " + width +" x " + height + " (in pixels)");
		// Pixel sizes are converted to dp using findVisibleContext, which can return null when
		// neither the handler nor the ad view's parent gives a context.
		Context c = findVisibleContext();
		evaluateJs(String.format("mraid.notifySizeChangeEventListeners(%d,%d);", AdUtils.pixelsToDp(c, width), AdUtils.pixelsToDp(c, height)));
	}

	/**
	 * The order matters: the state is stored, the page is told, and only then is viewability
	 * recomputed from the new state.
	 */
	public synchronized void changeState(ViewState newState){
		setState(newState);
		notifyStateChange(newState);
		updateViewableState();
	}


	private String stateToString(ViewState state){
		switch (state) {
			case DEFAULT:
				return "default";
			case EXPANDED:
				return "expanded";
            case HIDDEN:
                return "hidden";
            case RESIZED:
                return "resized";
			default:
				return "loading";

		}
	}

	WeakReference<AdView> getAdViewRef() {
		return adViewRef;
	}

	/**
	 * The argument must be non-null, because the log line calls getClass on it.
	 */
	public void setMraidHandler(MraidHandler mraidHandler) {
		AdLog.debug("MRAID mraid handler: "+mraidHandler.getClass());
		this.mraidHandler = new WeakReference<MraidHandler>(mraidHandler);
	}

	/**
	 * Returns null when no handler was set or when the handler has been garbage-collected.
	 */
	public MraidHandler getMraidHandler() {
		if(mraidHandler == null){
			return null;
		}
		return mraidHandler.get();
	}

	public void setMraidListener(MRAIDListener mraidListener){
		AdLog.debug("MRAID mraid listener: "+(mraidListener != null ? mraidListener.getClass(): "null"));
		this.mraidListener = mraidListener;
	}

	public void setAdDetectionListener(AdDetectionListener adDetectedListener) {
		this.adDetectionListener = new WeakReference<AdDetectionListener>(adDetectedListener);
	}

	/**
	 * The handler's onClose runs before the ad view's onMraidClose, both on the main thread. Each
	 * one is skipped if its reference is gone.
	 */
	public void notifyClose(){
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MraidHandler handler = mraidHandler.get();
                if(handler != null){
                    handler.onClose();
                    handler = null;
                }
                AdView adView = adViewRef.get();
                if(adView != null){
                    adView.onMraidClose();
                }
            }
        });
	}

	/**
	 * The handler is resolved now. useCustomClose is read only when the runnable runs, so it
	 * carries the latest value.
	 */
	public void notifyUseCustomCloseChanged(){
		final MraidHandler handler = mraidHandler.get();
		if(handler == null){
			return;
		}
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onUseCustomCloseChanged(useCustomClose);
            }
        });
	}

    /**
     * Any visibility other than View.VISIBLE forces not viewable. VISIBLE recomputes viewability
     * from the state.
     */
    public void onVisibilityChanged(int v){
        if (v != View.VISIBLE) {
            applyViewable(false);
        }else{
            updateViewableState();
        }
    }

    /**
     * RESIZED and both expanded states are always viewable, and HIDDEN never is. DEFAULT is
     * viewable when getLocalVisibleRect finds some part of the ad view on screen. LOADING,
     * WEBVIEW_DESTROYED, or DEFAULT with a collected ad view leave the value unchanged.
     */
    private void updateViewableState() {
        if(state == ViewState.RESIZED){
            applyViewable(true);
            return;
        }
		if(state == ViewState.HIDDEN){
			applyViewable(false);
			return;
		}
		if (state == ViewState.EXPANDED || state == ViewState.EXPANDED_WEBVIEW_LOADING) {
            applyViewable(true);
            return;
        }
        AdView adView = adViewRef.get();
        if(state == ViewState.DEFAULT && adView != null){
			applyViewable(adView.getLocalVisibleRect(new Rect()));
        }
    }

    /**
     * Sends only on a change. For example, false to false sends nothing, while false to true sends
     * one viewable event.
     */
    private void applyViewable(boolean newViewable) {
        if(this.viewable == newViewable){
            return;
        }
        this.viewable = newViewable;
        notifyViewableChange(viewable);
    }

	/**
	 * Unlike applyViewable, this always sends the event, even when the value is unchanged.
	 */
	public synchronized void setViewable(boolean viewable){
		this.viewable = viewable;
		notifyViewableChange(viewable);
	}

	public synchronized ViewState getViewState() {
		return state;
	}


	public synchronized boolean isUseCustomClose() {
		return useCustomClose;
	}

	public ActionHandler getFeatureSupport() {
		return featureSupport;
	}

	/**
	 * Tries the handler's visible context first, then the context of the ad view's parent, and
	 * returns null if neither is available.
	 */
	private Context findVisibleContext() {
		final MraidHandler handler = mraidHandler.get();
		if(handler != null){
			Context c = handler.getVisibleContext();
			if(c != null){
				return c;
			}
		}
		final AdView adView = adViewRef.get();
		if(adView != null){
			ViewParent p = adView.getParent();
			if(p != null){
				return ((View) p).getContext();
			}
		}
		return null;
	}

	/**
	 * Ignored while LOADING. Inline ads in DEFAULT and both full-screen placements report the
	 * given size. Inline ads in any other state report the web view's own size.
	 */
	public synchronized void onSizeChanged(int w, int h) {
		if(state == ViewState.LOADING){
			return;
		}
		updateScreenSizes();
		if (state == ViewState.DEFAULT
				|| placementType == PlacementType.INTERSTITIAL
				|| placementType == PlacementType.SPLASH_AD) {
			notifySizeChange(w, h);
		}else{
			notifySizeChange(webView.getWidth(), webView.getHeight());
		}
	}

	/**
	 * While not expanded, an existing expandProperties is reset to the full screen size in dp and
	 * marked as the default size. maxSize comes from the display frame. For example, a frame from
	 * top 63 to bottom 1920 gives a height of 1857 pixels before conversion to dp.
	 */
	private synchronized void updateScreenSizes(){
		final AdView adView = adViewRef.get();
		if(adView == null){
			return;
		}
		if(expandProperties != null  && state != ViewState.EXPANDED && state != ViewState.EXPANDED_WEBVIEW_LOADING){
			final Point s = AdUtils.getScreenPoint(adView.getContext());
			expandProperties.setWidth(AdUtils.pixelsToDp(adView.getContext(), s.x));
			expandProperties.setHeight(AdUtils.pixelsToDp(adView.getContext(), s.y));
			expandProperties.setDefaultSize(true);
		}
		final Context c = adView.getContext();
		screenRect = AdUtils.getDisplayFrame(c);
		maxSize = new Rectangle(AdUtils.pixelsToDp(c, screenRect.right - screenRect.left),
								AdUtils.pixelsToDp(c, screenRect.bottom - screenRect.top));
		final Point size = AdUtils.getScreenPoint(c);
		screenSize = new Rectangle(AdUtils.pixelsToDp(c, size.x), AdUtils.pixelsToDp(c, size.y));
		AdLog.debug("MRAID updateScreenSizes - maxSize: "+maxSize.getWidth()+"x"+maxSize.getHeight()+
				", screenSize: "+screenSize.getWidth()+"x"+screenSize.getHeight());
	}

	/**
	 * Needs screenRect because calculatePosition subtracts its offsets for inline ads. The
	 * measurement is posted to the ad view, so defaultPosition keeps its old value until the
	 * runnable runs.
	 */
	synchronized void updateDefaultPosition() {
		if(screenRect == null){
			return;
		}
		final AdView adView = adViewRef.get();
		if(adView == null){
			return;
		}
		adView.post(new Runnable() {
			@Override
			public void run() {
				setDefaultPosition(calculatePosition(adView));
				AdLog.debug("MRAID defaultPosition: "+defaultPosition.getX()+", "+defaultPosition.getY()+"  "+defaultPosition.getWidth()+"x"+defaultPosition.getHeight());
			}
		});
	}

	synchronized void setDefaultPosition(Position defaultPosition) {
		this.defaultPosition = defaultPosition;
	}

	public synchronized Rect getScreenRect(){
		return screenRect;
	}

	/**
	 * In LOADING the page gets an error event and the caller gets an exception. Otherwise the
	 * properties are created on first use with the screen size in dp.
	 */
	public synchronized ResizeProperties getExpandPropertiesValue() throws IllegalStateException {
		if (state == ViewState.LOADING) {
			notifyError("getExpandProperties called while state is still loading", "getExpandProperties");
			throw new IllegalStateException("Cannot be called while state == loading");
		}
		if (expandProperties == null) {
			final Context c = getActivityContext();
			final Point screenSize = AdUtils.getScreenPoint(c);
			expandProperties = new ResizeProperties(AdUtils.pixelsToDp(c, screenSize.x), AdUtils.pixelsToDp(c, screenSize.y), null);
		}

		return expandProperties;
	}

	public synchronized void setOrientationListener(WeakReference<OrientationListener> baseActivity) {
		this.orientationListener = baseActivity;

	}

	public synchronized OrientationProperties getOrientationPropertiesValue() {
		return orientationProperties;
	}

	public synchronized Rectangle getMaxSizeValue() {
		return maxSize;
	}

	public synchronized Rectangle getScreenSizeValue() {
		return screenSize;
	}

	public synchronized ResizeRequest getResizePropertiesValue() {
		return resizeProperties;
	}

	/**
	 * In DEFAULT, and always for full-screen placements, the ad view is measured; in other inline
	 * states the web view is. When screenRect is missing and the ad is not expanded, the method
	 * returns null, because calculatePosition would need the frame offsets.
	 */
	public synchronized Position getCurrentPositionValue(){
		if(state == ViewState.DEFAULT ||
				placementType == PlacementType.INTERSTITIAL
				|| placementType == PlacementType.SPLASH_AD){
			final AdView adView = adViewRef.get();
			if(adView == null){
				return null;
			}
			return calculatePosition(adView);
		}
		if(screenRect == null && state != ViewState.EXPANDED && state != ViewState.EXPANDED_WEBVIEW_LOADING){
			return null;
		}
		return calculatePosition(webView);

	}

	/**
	 * getLocationInWindow gives pixels. For example, an inline ad at window y 300 with a frame top
	 * of 63 reports y 237 pixels, which is then converted to dp along with the view's width and
	 * height.
	 */
	private Position calculatePosition(View view){
		int[] xy = new int[2];
		view.getLocationInWindow(xy);

		// inline ads in default or resized state report positions relative to the display frame
		if(placementType != PlacementType.SPLASH_AD && placementType != PlacementType.INTERSTITIAL
                && (state != ViewState.EXPANDED && state != ViewState.EXPANDED_WEBVIEW_LOADING)){
			xy[0] -= screenRect.left;
			xy[1] -= screenRect.top;
		}

		final Context c = getActivityContext();
		return new Position(AdUtils.pixelsToDp(c, xy[0]),
				AdUtils.pixelsToDp(c, xy[1]),
				AdUtils.pixelsToDp(c, view.getWidth()),
				AdUtils.pixelsToDp(c, view.getHeight()));

	}

	public synchronized Position getDefaultPositionValue() {
		return defaultPosition;
	}

	public synchronized PlacementType getPlacementTypeValue() {
		return placementType;
	}

	/**
	 * Lists the listeners of downloads started by downloadPicture, keeping them reachable while
	 * each download runs.
	 */
	private void addCalendarListener(DownloadListener downloadListener) {
		if(calendarListeners == null){
			calendarListeners = new ArrayList<DownloadNotifier.DownloadListener>();
		}
		calendarListeners.add(downloadListener);
	}

	private void removeCalendarListener(DownloadListener downloadListener) {
		if(calendarListeners == null){
			return;
		}
		calendarListeners.remove(downloadListener);
	}

	/**
	 * Each listener removes itself when the download finishes or fails. The download uses the
	 * application context of the web view's context.
	 */
	private void downloadPicture(String uri) {
		DownloadListener l = new DownloadListener() {
			@Override
			public void onFinished(String url) {
				removeCalendarListener(this);
			}
			@Override
			public void onFailed(String url) {
				removeCalendarListener(this);
			}
		};
		addCalendarListener(l);
		new DownloadNotifier(l, getActivityContext().getApplicationContext(),uri).startDownload();
	}

	/**
	 * The listener is captured before posting, as in notifyStateChange, and receives the state as
	 * MRAIDState.
	 */
	private void notifyClosed(final ViewState state){
		final MRAIDListener listener = mraidListener;
		if(listener != null){
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onClose(toMraidState(state));
				}
			});
		}
	}

	/**
	 * Its synchronized methods lock the bridge instance, not the controller. Calls into the
	 * controller's synchronized methods also take the controller's lock.
	 */
	private class MraidBridge implements MRAIDJavascriptInterface {

		@Override
		@JavascriptInterface
		public synchronized String getState() {
            String s = stateToString(state);
            AdLog.debug("MRAID getState: "+s);
            return s;
		}

		@Override
		@JavascriptInterface
		public String getVersion() {
			return VERSION;
		}

		@Override
		@JavascriptInterface
		public synchronized String getPlacementType() {
			// Anything other than INLINE, including SPLASH_AD, is reported as "interstitial".
			return placementType == PlacementType.INLINE ? "inline" : "interstitial";
		}


		@Override
		@JavascriptInterface
		public synchronized void useCustomClose(boolean useCustomClose) {
			AdLog.debug("MRAID useCustomClose: " + useCustomClose);
			MraidController.this.useCustomClose = useCustomClose;
			notifyUseCustomCloseChanged();
		}

		@Override
		@JavascriptInterface
		public synchronized void expand() {
			expand(null);
		}

		@Override
		@JavascriptInterface
		public synchronized void expand(final String uri) {
			AdLog.debug("MRAID expand()");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(state == ViewState.LOADING ||
                            state == ViewState.EXPANDED_WEBVIEW_LOADING
                            || state == ViewState.EXPANDED
                            || state == ViewState.HIDDEN ||
                            placementType == PlacementType.INTERSTITIAL
							|| placementType == PlacementType.SPLASH_AD){
                        return;
                    }
                    AdView adView = adViewRef.get();
                    if(adView == null){
                        return;
                    }
                    if(adView.expand(uri)){
                        changeState(ViewState.EXPANDED);
                    }
                }
            });
		}

		@Override
		@JavascriptInterface
		public synchronized void resize() {
			AdLog.debug("MRAID resize()");
			if(state == ViewState.LOADING || state == ViewState.HIDDEN ||
							placementType == PlacementType.INTERSTITIAL
							|| placementType == PlacementType.SPLASH_AD){
				return;
			}
			if(resizeProperties == null){
				notifyError("resize properties are not setted", "resize");
				return;
			}
			if(state == ViewState.EXPANDED || state == ViewState.EXPANDED_WEBVIEW_LOADING){
				notifyError("Ad is in expanded state", "resize");
				return;
			}
			final AdView adView = adViewRef.get();
			if(adView == null){
				return;
			}
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(adView.resizeWebView()){
                        changeState(ViewState.RESIZED);
                    }
                }
            });
		}


		@Override
		@JavascriptInterface
		public synchronized void setResizeProperties(String resizeProperties) {
			AdLog.debug("MRAID setResizeProperties: " + (resizeProperties != null ? resizeProperties : ""));
			final ResizeRequest p = new ResizeRequest();
			try {
				p.parseJson(resizeProperties);
				MraidController.this.resizeProperties = p;
			} catch (JSONException e) {
				notifyError(e.getMessage(), "setResizeProperties");
			} catch (MissingPropertyException e) {
				notifyError(e.getMessage(), "setResizeProperties");
			} catch (InvalidPropertyException e) {
				notifyError(e.getMessage(), "setResizeProperties");
			}
		}

		@Override
		@JavascriptInterface
		public synchronized String getResizeProperties() {
			if (resizeProperties == null) {
				notifyError("Resize properties has never been setted", "getResizeProperties");
				return "";
			}
			try {
				return resizeProperties.toJson();
			} catch (JSONException e) {
				notifyError("generating json failed", "getExpandProperties");
			}
			return "";
		}

		@Override
		@JavascriptInterface
		public synchronized void close() {
			AdLog.debug("MRAID close()");

			if(state == ViewState.LOADING || state == ViewState.HIDDEN
					|| placementType == PlacementType.SPLASH_AD){
				return;
			}

			if(placementType == PlacementType.INTERSTITIAL){
				notifyClose();
				changeState(ViewState.HIDDEN);
				updateViewableState();
				notifyClosed(ViewState.HIDDEN);
				return;
			}

            if (state != ViewState.DEFAULT) {
				notifyClose();
				changeState(MraidController.ViewState.DEFAULT);
				notifyClosed(MraidController.ViewState.DEFAULT);
			}
			final AdView adView = adViewRef.get();
			if(adView != null){
				notifySizeChange(adView.getWidth(), adView.getHeight());
				updateViewableState();
			}
		}

		@Override
		@JavascriptInterface
		public synchronized boolean isViewable() {
			return viewable;
		}

		@Override
		@JavascriptInterface
		public synchronized void open(String uri) {
			AdLog.debug("MRAID open: " + uri);
			final Context c = findVisibleContext();
			if(c != null){
				final Listener listener = new Listener() {
					@Override
					public void onTriggered() {
						notifyLeaveApplication();
					}
				};
				final UrlHandlerRegistry urlHandlerRegistry = new UrlHandlerRegistry();
				urlHandlerRegistry.register(new SmsHandler(c, listener));
				urlHandlerRegistry.register(new TelHandler(c,listener));
				urlHandlerRegistry.register(new MarketUrlHandler(c, listener));
				urlHandlerRegistry.dispatch(uri);
			}
		}

		@Override
		@JavascriptInterface
		public void onAddEventListener() {

		}

		@Override
		@JavascriptInterface
		public void onRemoveEventListener() {

		}

		@Override
		@JavascriptInterface
		public synchronized void setExpandProperties(String properties) {
			AdLog.debug("MRAID setExpandProperties: " + (properties != null ? properties : ""));
			ResizeProperties expand = null;
			try {
				expand = getExpandPropertiesValue();
			} catch (Exception e) {
				notifyError("called while ad is still in loading state", "setExpandProperties");
				return;
			}

			try {
				expand.setUseCustomClose(null);
				expand.parseJson(properties);
				final Boolean useCustomClose = expand.getUseCustomClose();
				if(useCustomClose != null){
					useCustomClose(useCustomClose);
				}
			} catch (JSONException e) {
				notifyError("parsing properties failed", "setExpandProperties");
			}
		}

		@Override
		@JavascriptInterface
		public synchronized String getExpandProperties() {
			AdLog.debug("MRAID getExpandProperties()");
			ResizeProperties expand = null;
			try {
				expand = getExpandPropertiesValue();
			} catch (Exception e) {
				notifyError("called while ad is still in loading state", "getExpandProperties");
				return "";
			}
			try {
				return expand.toJson();
			} catch (JSONException e) {
				notifyError("parsing properties failed", "getExpandProperties");
			}
			return "";
		}

		@Override
		@JavascriptInterface
		public synchronized void setOrientationProperties(String orientationProperties) {
			try {
                AdLog.debug("MRAID setOrientationProperties: " + (orientationProperties != null ? orientationProperties : ""));
				// Orientation is reset before parsing. The listener is told on the main thread
				// only when parsing succeeds, and it receives the stored object.
				MraidController.this.orientationProperties.resetOrientation();
				MraidController.this.orientationProperties.parseJson(orientationProperties);
				final OrientationListener listener = MraidController.this.orientationListener.get();
				if(listener != null){
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOrientationChanged(getOrientationPropertiesValue());
                        }
                    });
				}
			} catch (JSONException e) {
				notifyError("parsing properties failed", "setOrientationProperties");
			}
		}

		@Override
		@JavascriptInterface
		public synchronized String getOrientationProperties() {
			try {
				return orientationProperties.toJson();
			} catch (JSONException e) {
				notifyError("parsing properties failed", "getOrientationProperties");
			}
			return "";
		}

		@Override
		@JavascriptInterface
		public synchronized String getMaxSize() {
			if(maxSize == null){
				notifyError("called before mraid is ready", "getMaxSize");
				return null;
			}
			AdLog.debug("MRAID getMaxSize(), return " + maxSize.getWidth()+ "x"+ maxSize.getHeight());
			try {
				return maxSize.toJson();
			} catch (JSONException e) {
			}
			return "";
		}

		@Override
		@JavascriptInterface
		public synchronized String getScreenSize() {
			if(screenSize == null){
				notifyError("called before mraid is ready", "getScreenSize");
				return null;
			}
            AdLog.debug("MRAID getScreenSize(), return " + screenSize.getWidth()+ "x"+ screenSize.getHeight());
			try {
				return screenSize.toJson();
			} catch (JSONException e) {
			}
			return "";
		}

		@Override
		@JavascriptInterface
		public synchronized String getCurrentPosition() {
			try {
				Position currentPosition = getCurrentPositionValue();
				if(currentPosition == null){
					return "";
				}
				return currentPosition.toJson();
			} catch (JSONException e) {
			}
			return "";
		}

		@Override
		@JavascriptInterface
		public synchronized String getDefaultPosition() {
			// Stays null until the runnable posted by updateDefaultPosition has run, which happens
			// after onMraidReady.
			if(defaultPosition == null){
				notifyError("called before mraid is ready", "getDefaultPosition");
				return null;
			}
			try {
				return defaultPosition.toJson();
			} catch (JSONException e) {
			}
			return "";
		}

		@Override
		@JavascriptInterface
		public synchronized boolean supports(String feature) {
			AdLog.debug("MRAID supports("+(feature != null ? feature : "null")+")");
			return featureSupport.isSupported(feature);
		}

		@Override
		@JavascriptInterface
		public synchronized void storePicture(final String uri) {
			if(uri == null){
				notifyError("URI is not defined","storePicture");
				return;
			}
			final Context activityContext = findVisibleContext();
			if(activityContext == null){
				notifyError("ad view is not attached to window","storePicture");
				return;
			}
            AdLog.debug("MRAID storePicture: "+uri);
			DialogHelper.showConfirmDialog(activityContext, new ConfirmDialogListener() {

				@Override
				public void onPositive() {
					downloadPicture(uri);
				}

				@Override
				public void onNegative() {
					notifyError("User cancelled download", "storePicture");
				}
			}, "Add picture to gallery?", "Yes", "No");
		}

		@Override
		@JavascriptInterface
		public synchronized void createCalendarEvent(String eventJSON) {
            AdLog.debug("MRAID createCalendarEvent: "+ (eventJSON != null ? eventJSON : "null"));
			// The calendar capability check comes first. The JSON is parsed before the visible
			// context is looked up, so parse errors are reported even when the ad is detached.
			if(!featureSupport.canInsertCalendar()){
				notifyError("Calendar is not supported", "createCalendarEvent");
				return;
			}
			final CalendarEvent event = new CalendarEvent();
			try {
				event.parseFromJson(eventJSON);
				final Context c = findVisibleContext();
				if(c == null){
					notifyError("ad view is not attached to window", "createCalendarEvent");
					return;
				}
				c.startActivity(event.createCalendarIntent());
				notifyLeaveApplication();
			} catch (JSONException e) {
				notifyError(e.getMessage(), "createCalendarEvent");
			} catch (MissingPropertyException e) {
				notifyError(e.getMessage(), "createCalendarEvent");
			} catch (IllegalArgumentException e) {
				notifyError(e.getMessage(), "createCalendarEvent");
			}
		}

		@Override
		@JavascriptInterface
		public synchronized void playVideo(String uri) {
			if(uri == null){
				notifyError("URI is undefined","playVideo");
				return;
			}
			AdLog.debug("MRAID playVideo: "+uri);
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(uri), "video/*");
				final Context c = findVisibleContext();
				if(c == null){
					notifyError("ad view is not attached to window", "playVideo");
					return;
				}
				c.startActivity(intent);
				notifyLeaveApplication();
			} catch (ActivityNotFoundException e) {
				notifyError("Video cannot be played", "playVideo");
			}
		}
    }

	@Override
	public void onReady() {
		markAdDetected();
	}

	public void onAdDetectedAgain() {
		markAdDetected();
	}

	/**
	 * If the listener has been collected the first time this runs, the flag is still set, so that
	 * listener is never notified later.
	 */
	private void markAdDetected() {
		if(adDetected){
			return;
		}
		adDetected = true;
		AdDetectionListener listener = adDetectionListener.get();
		if(listener != null){
			listener.onMraidAdDetected();
		}
	}

	public boolean isAdDetected() {
		return adDetected;
	}
}
