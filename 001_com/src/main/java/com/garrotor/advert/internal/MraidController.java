/*
 * Connects an AdView and its AdWebView to the MRAID JavaScript of an ad creative. The JsBridge
 * object is registered on the web view by injectBridge, and the creative calls it, possibly off
 * the main thread. It checks the controller's integer state and placement type, then posts view
 * work to the main thread with postToMainThread. Results go back to the page as javascript: URLs
 * through runJavascript, and to the optional MRAIDListener and ViewCallbacks, which are also
 * posted to the main thread. The order of calls matters: ensureExpandProperties throws while the
 * state is still 0, and updatePosition does nothing until updateDimensions has filled displayRect,
 * which is why notifyReady runs them in that order.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.MraidJsBridge;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.action.FileDownloader;
import com.garrotor.advert.internal.action.PictureSaver;
import com.garrotor.advert.internal.action.SupportedFeatures;
import com.garrotor.advert.internal.browser.ContextUrlHandler;
import com.garrotor.advert.internal.browser.DeepLinkHandler;
import com.garrotor.advert.internal.browser.OpenActions;
import com.garrotor.advert.internal.browser.StoreHandler;
import com.garrotor.advert.internal.browser.UrlOpener;
import com.garrotor.advert.internal.mraid.CalendarEvent;
import com.garrotor.advert.internal.mraid.ExpandProperties;
import com.garrotor.advert.internal.mraid.OrientationListener;
import com.garrotor.advert.internal.mraid.OrientationProperties;
import com.garrotor.advert.internal.mraid.Position;
import com.garrotor.advert.internal.mraid.ResizeProperties;
import com.garrotor.advert.internal.mraid.JsonSize;
import com.garrotor.advert.permissions.PermissionType;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.permissions.RequestPermissionActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Handles the MRAID state of an {@link AdView} as well as the communication with its {@link AdWebView}.
 */
public class MraidController implements BridgeHost.FirstCallListener {

    // Interface

    public interface ViewCallbacks {
        /**
         * getDisplayContext tries this context first, and falls back to the ad view's parent only
         * when this returns null.
         */
        Context getHostContext();
        /**
         * Called on the main thread with the flag's value at run time, after each creative call to
         * useCustomClose or setExpandProperties that carries the flag.
         */
        void onCustomCloseChanged(boolean useCustomClose);
        /**
         * Posted by notifyViewClosed, where it runs just before AdView.onMraidClose.
         */
        void onClose();
    }

    /**
     * onHidden fires at most once, on the thread that first reports MRAID detection, because
     * notifyMraidDetected guards it with mraidDetected.
     */
    public interface ViewListener {
        void onHidden();
    }

    // END Interface

    private static class JsBridge implements MraidJsBridge {

        /**
         * The web view keeps the bridge object, so holding the controller weakly lets it be
         * collected. Once it is gone, each method returns "", false or nothing.
         */
        private final WeakReference<MraidController> hostRef;

        JsBridge(MraidController host) {
            hostRef = new WeakReference<MraidController>(host);
        }

        @Nullable
        private MraidController getHost() {
            // May return null at any moment, so each caller checks the result again, including
            // inside posted runnables.
            return hostRef.get();
        }

        // MRAID 1.0

        @Override
        @JavascriptInterface
        public synchronized String getState() {
            MraidController host = getHost();

            if (host != null) {
                // Uses stateName, so a creative reading the state gets the same strings that state
                // change events carry.
                return host.stateName(host.state);
            } else {
                return "";
            }
        }

        /**
         * Empty. Nothing native is tracked when the creative adds a listener, and the override
         * only meets the MraidJsBridge contract.
         */
        @Override
        @JavascriptInterface
        public void onAddEventListener() {
        }

        /**
         * Empty, like onAddEventListener.
         */
        @Override
        @JavascriptInterface
        public void onRemoveEventListener() {
        }

        // MRAID 2.0

        @Override
        @JavascriptInterface
        public String getVersion() {
            // A fixed value, reported whatever the host's state is.
            return "2.0";
        }

        @Override
        @JavascriptInterface
        public synchronized String getPlacementType() {
            MraidController host = getHost();

            if (host != null) {
                // Placement type 0 is reported as "inline". Any other value, including 1 and 2, is
                // reported as "interstitial".
                return host.placementType == 0 ? "inline" : "interstitial";
            } else {
                return "";
            }
        }

        @Override
        @JavascriptInterface
        public synchronized void useCustomClose(final boolean value) {
            MraidController host = getHost();

            if (host != null) {
                // The flag is written on the bridge's calling thread, and notifyCustomCloseChanged
                // reads it later on the main thread.
                host.useCustomClose = value;
                host.notifyCustomCloseChanged();
            }
        }

        @Override
        @JavascriptInterface
        public synchronized void expand() {
            // Passes a null requested URL and follows the same checks as the one-argument form.
            expand(null);
        }

        @Override
        @JavascriptInterface
        public synchronized void expand(final String requestedUrl) {
            MraidController host = getHost();

            if (host == null) {
                return;
            }

            // Every check below runs on the main thread when the runnable executes, so it sees the
            // state at run time, not at call time.
            host.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // The controller is fetched again because it can be collected between posting
                    // and running.
                    MraidController host = getHost();

                    if (host == null) {
                        return;
                    }

                    if (host.adViewRef == null || host.adViewRef.get() == null) {
                        return;
                    }

                    AdView viewInstance = host.adViewRef.get();

                    // resolve current action
                    int currentState = host.state;
                    int placementType = host.placementType;

                    // The checks are done in this order: loading (0), expanded (2 or 5), hidden
                    // (4), then placement types 1 and 2. Only placement 0 in state 1 or 3 reaches
                    // the expand call, and every rejection is silent.
                    if (currentState == 0) {
                        //if ad is still loading, expand requests will not be accepted
                        return;
                    }

                    if (currentState == 5 || currentState == 2) {
                        //the expand command will be ignored while the ad view is expanded
                        return;
                    }

                    if (currentState == 4) {
                        return;
                    }

                    if (placementType == 1) {
                        return;
                    }

                    if (placementType == 2) {
                        return;
                    }

                    // if all is good expand the ad
                    if (viewInstance.expand(requestedUrl)) {
                        host.updateState(2);
                    }
                }
            });

        }

        @Override
        @JavascriptInterface
        public synchronized void resize() {
            // Unlike expand, every check here runs at once on the calling thread, and only the
            // view work is posted.
            MraidController host = getHost();

            if (host == null) {
                return;
            }

            if (host.adViewRef == null || host.adViewRef.get() == null) {
                return;
            }

            AdView viewInstance = host.adViewRef.get();

            // resolve current action
            final int currentState = host.state;
            int placementType = host.placementType;
            // Loading, hidden and placement types 1 and 2 are rejected silently, like in expand.
            if (currentState == 0) {
                //if ad is still loading, resize requests will not be accepted
                return;
            }

            if (currentState == 4) {
                return;
            }

            if (placementType == 1) {
                return;
            }

            if (placementType == 2) {
                return;
            }

            // Listing mode and an INLINE ad position also end the call without an error event.
            if (viewInstance.isListingMode()) {
                return;
            }

            if (viewInstance.getAdPosition() == AdPosition.INLINE) {
                return;
            }

            // resize parameters are not set, leave
            if (host.resizeProperties == null) {
                // The creative has to call setResizeProperties first. Otherwise it gets this error
                // event and nothing is resized.
                host.notifyError("resize properties are not set", "resize");
                return;
            }

            // This check comes after the properties check, so an expanded ad with no properties
            // set reports "resize properties are not set" instead of the expanded error.
            if (currentState == 2 || currentState == 5) {
                //the resize command will be ignored while the ad view is expanded
                host.notifyError("Ad is in expanded state", "resize");
                return;
            }

            // if all is good, perform the resize
            host.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // viewInstance is the view captured at call time. On success the state becomes
                    // 3 (resized), which also reevaluates viewability.
                    if (viewInstance.resizeWebView()) {
                        MraidController host = getHost();

                        if (host != null) {
                            host.updateState(3);
                        }
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public synchronized void setResizeProperties(final String resizeProperties) {
            MraidController host = getHost();

            if (host == null) {
                return;
            }

            // A fresh object is parsed on each call. Its value is stored only after parse returns,
            // so a failed parse keeps the previous properties in place.
            ResizeProperties resizablePro = new ResizeProperties();

            try {
                resizablePro.parse(resizeProperties);
                host.resizeProperties = resizablePro;
            } catch (Throwable e) {
                // Throwable is caught, so any failure during parsing is reported to the creative
                // as an error event with its message.
                host.notifyError(e.getMessage(), "setResizeProperties");
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getResizeProperties() {
            MraidController host = getHost();

            if (host == null) {
                return "";
            }

            String json = "";
            ResizeProperties resizeProperties = host.resizeProperties;

            // Until a parse has succeeded, this returns "" and sends an error event.
            if (resizeProperties == null) {
                host.notifyError("Resize properties has never been setted", "getResizeProperties");
                return "";
            } else {
                try {
                    // If serializing fails, the error event is sent and the empty json string is
                    // returned.
                    json = resizeProperties.toJson();
                } catch (JSONException e) {
                    host.notifyError("generating json failed", "getExpandProperties");
                }
            }

            return json;
        }

        @Override
        @JavascriptInterface
        public synchronized void close() {
            MraidController host = getHost();

            if (host == null) {
                return;
            }

            // Worked example: placement 1 in state 3 notifies the view, moves to state 4 and
            // reports onClose(HIDDEN). Placement 0 in state 3 moves to state 1, reports
            // onClose(DEFAULT), then sends a size change with the view's size.
            int currentState = host.state;
            int placementType = host.placementType;

            if (currentState == 0) {
                //loading ad shouldn't close
                return;
            }

            if (currentState == 4) {
                //ad should be invisible at this point
                return;
            }

            // Placement type 2 ignores close, both from the creative and from closeAd.
            if (placementType == 2) {
                //this placement cannot be closed
                return;
            }

            if (placementType == 1) {
                host.notifyViewClosed();
                host.updateState(4);
                host.updateViewability();
                host.notifyListenerClose(4);
                return;
            }

            // An inline ad that is already in state 1 does not change state, but still gets the
            // size and viewability updates below.
            if (currentState != 1) {

                host.notifyViewClosed();
                host.updateState(1);
                host.notifyListenerClose(1);
            }

            // adViewRef is set in the constructor and never set to null, so only its referent
            // needs a null check.
            AdView viewInstance = host.adViewRef.get();

            if (viewInstance != null) {
                host.notifySizeChange(viewInstance.getWidth(), viewInstance.getHeight());
                host.updateViewability();
            }
        }

        @Override
        @JavascriptInterface
        public synchronized boolean isViewable() {
            MraidController host = getHost();

            // Returns false once the controller has been collected. Otherwise it returns the last
            // value that setViewable recorded.
            return host != null && host.viewable;
        }

        @Override
        @JavascriptInterface
        public synchronized void open(final String uri) {
            MraidController host = getHost();

            if (host == null) {
                return;
            }

            // If no display context can be found, the request is dropped without an error event.
            Context context = host.getDisplayContext();

            if (context != null) {
                // When the opened content is dismissed, the ad view is told that the user is
                // leaving the application.
                OpenActions.OpenCallback openCallback = new OpenActions.OpenCallback() {
                    @Override
                    public void onDismissed() {
                        MraidController host = getHost();

                        if (host != null) {
                            host.leaveApplication();
                        }
                    }
                };

                // A new UrlOpener is built on each call. All three handlers get the same context
                // and the same dismissal callback.
                UrlOpener urlOpener = new UrlOpener();
                urlOpener.addHandler(new ContextUrlHandler(context, openCallback));
                urlOpener.addHandler(new StoreHandler(context, openCallback));
                urlOpener.addHandler(new DeepLinkHandler(context, openCallback));

                urlOpener.open(uri);
            }
        }

        @Override
        @JavascriptInterface
        public synchronized void setExpandProperties(final String properties) {
            final MraidController host = getHost();

            if (host == null) {
                return;
            }

            ExpandProperties newValues;

            try {
                // While the state is still 0, ensureExpandProperties sends its own error and then
                // throws. This catch sends a second error event and returns.
                newValues = host.ensureExpandProperties();

            } catch (Exception e) {
                host.notifyError("called while ad is still in loading state", "setExpandProperties");
                return;
            }

            try {
                // The flag is cleared before applyJson, so a value left over from an earlier call
                // is not applied again. Only a non-null value after parsing is forwarded.
                newValues.setUseCustomClose((Boolean) null);
                //use update instead of constructing new one
                newValues.applyJson(properties);

                Boolean useCustomClose = newValues.getUseCustomClose();
                if(useCustomClose != null) {
                    // This calls the bridge's own synchronized useCustomClose. The lock is
                    // reentrant on the same object, so it does not block, and it updates the host
                    // and notifies the view.
                    useCustomClose(useCustomClose);
                }
            } catch (JSONException e) {
                host.notifyError("parsing properties failed", "setExpandProperties");
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getExpandProperties() {
            MraidController host = getHost(); // Get reference in thread safe manner

            if (host == null) {
                return "";
            }

            ExpandProperties expandProperties;
            String json;

            try {
                // Created on first use with the screen size in dp, then returned as the same
                // object on later calls.
                expandProperties = host.ensureExpandProperties(); // Initializes expand properties if it has not been done before.
                json = "";
            } catch (Exception e) {
                host.notifyError("called while ad is still in loading state", "getExpandProperties");
                return "";
            }

            try {
                json = expandProperties.toJson();
            } catch (JSONException e) {
                host.notifyError("parsing properties failed", "getExpandProperties");
            }
            return json;
        }

        @Override
        @JavascriptInterface
        public synchronized void setOrientationProperties(final String jsonString) {
            final MraidController host = getHost();

            if (host == null) {
                return;
            }

            try {
                // reset runs before applyJson, so the result is built from the reset state plus
                // this JSON, not on top of the previous call's values.
                host.orientationProperties.reset();
                host.orientationProperties.applyJson(jsonString);

                // Notify view of change
                final OrientationListener listener = host.orientationListenerRef.get();

                if (listener != null) {
                    host.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            MraidController host = getHost();

                            if (host != null) {
                                listener.onOrientationPropertiesChanged(host.getOrientationProperties());
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                host.notifyError("parsing properties failed", "setOrientationProperties");
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getOrientationProperties() {
            String json = "";
            MraidController host = getHost();

            if (host != null) {
                try {
                    // The orientation properties exist from construction on, so no loading state
                    // check is needed here.
                    json = host.orientationProperties.toJson();
                } catch (JSONException e) {
                    host.notifyError("parsing properties failed", "getOrientationProperties");
                }
            }

            return json;
        }

        @Override
        @JavascriptInterface
        @Nullable
        public synchronized String getMaxSize() {
            MraidController host = getHost();

            if (host == null) {
                return "";
            }

            // maxSize stays null until updateDimensions runs through notifyReady or onSizeChanged.
            // In that case this returns null, while a collected host gives "".
            if(host.maxSize == null) {
                host.notifyError("called before mraid is ready", "getMaxSize");
                return null;
            }

            try {
                return host.maxSize.toJson();
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        @JavascriptInterface
        @Nullable
        public synchronized String getScreenSize() {
            MraidController host = getHost();

            if (host == null) {
                return "";
            }

            if(host.screenSize == null) {
                // screenSize is filled by the same updateDimensions call as maxSize, so both
                // become available at the same time.
                host.notifyError("called before mraid is ready", "getScreenSize");
                return null;

            }
            try {
                return host.screenSize.toJson();
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getCurrentPosition() {
            MraidController host = getHost();

            if (host == null) {
                return "";
            }

            try {
                // Computed fresh from the web view on every call, unlike defaultPosition, which is
                // a cached result.
                Position position = host.getCurrentPosition();
                if(position == null) {
                    return "";
                }
                return position.toJson();
            } catch(JSONException e) {
                return "";
            }
        }

        @Override
        @JavascriptInterface
        @Nullable
        public synchronized String getDefaultPosition() {
            MraidController host = getHost();

            if (host == null) {
                return "";
            }

            // defaultPosition is only set asynchronously by the runnable that updatePosition
            // posts, so it can still be null just after notifyReady.
            if(host.defaultPosition == null) {
                host.notifyError("called before mraid is ready", "getDefaultPosition");
                return null;
            }

            try {
                return host.defaultPosition.toJson();
            } catch(JSONException e) {
                return "";
            }
        }

        @Override
        @JavascriptInterface
        public synchronized boolean supports(final String feature) {
            MraidController host = getHost();

            // A null feature gives false without reaching SupportedFeatures.dispatch.
            return host != null && feature != null && host.features.dispatch(feature);
        }

        @Override
        @JavascriptInterface
        public synchronized void storePicture(final String uri) {
            MraidController host = getHost();

            if (host == null) {
                return;
            }

            if(uri == null ) {
                host.notifyError("URI is not defined", "storePicture");
                return;
            }

            Context context = host.getDisplayContext();

            if (context == null) {
                host.notifyError("ad view is not attached to window", "storePicture");
                return;
            }

            // A Yes/No dialog is shown first. All permission and download work waits for
            // onPositive.
            PictureSaver.showConfirm(context,
                    new PictureSaver.PictureSaveCallback() {
                        @Override
                        public void onPositive() {
                            MraidController host = getHost();

                            if (host != null) {
                                // user clicked Yes
                                boolean customPermissionEnabled = false;
                                try {
                                    //allow SDK method to tell us if it's allowed or not.
                                    customPermissionEnabled = VerveAdSDK.instance().handleStoragePermission(host.getWebViewContext());
                                } catch (Exception e) {
                                    //ignore on any failure
                                }
                                // There are three paths. With the permission activity, a folder
                                // request with code 60004 is sent. If permission is already held
                                // or the SDK does not handle it, the download starts now with no
                                // name. Otherwise WRITE_STORAGE is requested with code 60002. The
                                // first and third paths finish in the receiver.
                                if(AdUtils.canUsePermissionActivity()) {
                                    //ask for the permission through RequestPermissionActivity
                                    host.registerPermissionReceiver();
                                    // The receiver is registered and given the URI before the
                                    // request starts, so a quick result broadcast can find it.
                                    host.permissionReceiver.setPendingUri(uri);
                                    Intent intent = RequestPermissionActivity.createRequestCodeIntent(host.getWebViewContext(), 60004);
                                    host.getWebViewContext().startActivity(intent);
                                } else if(PermissionUtils.hasStoragePermission(host.getWebViewContext()) || !customPermissionEnabled) {
                                    //permission has already been granted or the SDK does not handle the permission request
                                    host.startDownload(uri, null);
                                } else {
                                    //ask for the permission through the permission utilities
                                    host.registerPermissionReceiver();
                                    host.permissionReceiver.setPendingUri(uri);
                                    PermissionUtils.requestPermission(host.getWebViewContext().getApplicationContext(), PermissionType.WRITE_STORAGE, 60002);
                                }
                            }
                        }

                        @Override
                        public void onNegative() {
                            MraidController host = getHost();

                            if (host != null) {
                                host.notifyError("User cancelled download", "storePicture");
                            }
                        }
                    },
                    "Add picture to gallery?",
                    "Yes",
                    "No");
        }

        @Override
        @JavascriptInterface
        public synchronized void createCalendarEvent(final String properties) {
            MraidController host = getHost();

            if (host == null) {
                return;
            }

            // Returns early with an error event when SupportedFeatures reports that calendar
            // insertion is not possible.
            if (!host.features.canInsertCalendar()) {
                host.notifyError("Calendar is not supported", "createCalendarEvent");
                return;
            }

            CalendarEvent event = new CalendarEvent();
            try {
                // Parsing, building the intent and starting the activity all sit in one try block,
                // so any failure becomes an error event with that failure's message.
                event.parse(properties);
                Intent intent = event.toCalendarIntent();
                host.getDisplayContext().startActivity(intent);
                // Runs only after startActivity returns normally.
                host.leaveApplication();
            } catch (Throwable e) {
                host.notifyError(e.getMessage(), "createCalendarEvent");
            }
        }

        @Override
        @JavascriptInterface
        public synchronized void playVideo(String uri) {
            MraidController host = getHost();

            if( host == null) {
                return;
            }

            if( uri == null ) {
                host.notifyError("URI is undefined", "playVideo");
                return;
            }

            try {
                Intent video = new Intent(Intent.ACTION_VIEW);
                video.setDataAndType(Uri.parse(uri), "video/*");
                host.getDisplayContext().startActivity(video);
                host.leaveApplication();
            } catch (Exception e) {
                host.notifyError("Video cannot be played", "playVideo");
            }
        }
    }

    /**
     * Waits for the result of the storage permission or folder request made for a picture.
     */
    private abstract static class PermissionResultReceiver extends BroadcastReceiver {
        /**
         * The URI of the picture waiting on a permission or folder result. It is set before each
         * request and read in onReceive.
         */
        String pendingUri;

        void setPendingUri(String uri) {
            pendingUri = uri;
        }
    }

    // MRAID Fields

    private final MraidJsBridge bridge;
    /**
     * Built once from the ad view's context and its hardware acceleration flag. supports and
     * createCalendarEvent check against it.
     */
    private final SupportedFeatures features;
    /**
     * Fixed at construction. 0 is inline. 1 and 2 both refuse expand and resize, 1 closes to
     * hidden, and 2 cannot be closed.
     */
    private final int placementType;
    /**
     * Starts as an empty reference so that get() returns null, and is replaced in the constructor.
     */
    private WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);
    private AdWebView webView;
    /**
     * Set by the creative and read by isUseCustomClose and notifyCustomCloseChanged.
     */
    private boolean useCustomClose = false;
    /**
     * Set only by destroy and read through isDestroyed.
     */
    private boolean destroyed = false;
    /**
     * Set once by notifyMraidDetected and never cleared.
     */
    private boolean mraidDetected = false;

    // Positions and size, related and not related to the ad

    private Rect displayRect; // Region in which the ad can be positioned while it is not expanded.
    /**
     * Filled by updateDimensions from displayRect's width and height, converted to dp.
     */
    private JsonSize maxSize;  // If the ad is not expanded, this value shows the maximum size to which ad can be resized.
    /**
     * Filled by updateDimensions from AdUtils.getScreenSize, converted to dp.
     */
    private JsonSize screenSize; // Screen size
    /**
     * Written only by setPosition, which runs from the runnable that updatePosition posts.
     */
    private Position defaultPosition; // The ad view's last measured position and size.

    // Current state information

    private int state;   // Current state
    /**
     * The last viewability value sent to the page. setViewable compares against it so that only
     * changes produce events.
     */
    private boolean viewable; // Is the ad visible

    // Listeners

    private WeakReference<OrientationListener> orientationListenerRef = new WeakReference<OrientationListener> (null); //Orientation listener
    /**
     * Each listener is held weakly and replaced as a whole by its setter. Its callers check get()
     * for null before use.
     */
    private WeakReference<ViewCallbacks> viewCallbacksRef = new WeakReference<ViewCallbacks>(null);
    private WeakReference<MRAIDListener> listenerRef = new WeakReference<MRAIDListener>(null); // Public listener
    private WeakReference<ViewListener> viewListenerRef = new WeakReference<ViewListener>(null);

    // MRAID 2.0 variables and objects

    private ExpandProperties expandProperties;
    private OrientationProperties orientationProperties;
    private ResizeProperties resizeProperties;
    private PermissionResultReceiver permissionReceiver;
    /**
     * Created on the first download. Each callback adds itself when its download starts and
     * removes itself when it finishes or fails.
     */
    private List<FileDownloader.DownloadCallback> pendingDownloads;

    /**
     * adView must be non-null, because its context builds the features right away.
     */
    public MraidController(int placementType, AdView adView, AdWebView webView) {

        this.placementType = placementType;
        this.adViewRef = new WeakReference<AdView>(adView);
        this.webView = webView;
        // State 0 is loading. Expand, resize, close and the expand property calls refuse to act
        // until the state changes.
        this.state = 0;
        this.viewable = false;

        features = new SupportedFeatures(adView.getContext(), adView.isHardwareAccelerationEnabled());

        // The bridge object given to the web view wraps JsBridge, and this controller listens for
        // its first call, which shows the creative is MRAID.
        BridgeHost bridgeHost = new BridgeHost(new JsBridge(this));
        bridgeHost.setListener(this);
        bridge = bridgeHost;

        // Orientation properties exist from construction on, so the bridge's orientation methods
        // never find them null.
        initOrientationProperties();
    }

    private Context getWebViewContext() {
        // Needs a non-null webView. Downloads, permission broadcasts and the position calculations
        // all get their context here.
        return webView.getContext();
    }

    public void setWebView(AdWebView webView) {
        this.webView = webView;
    }

    public AdWebView getWebView() {
        return webView;
    }

    /**
     * The defaults are the values true and ForceOrientation.NONE.
     */
    private void initOrientationProperties() {
        orientationProperties = new OrientationProperties(true, OrientationProperties.ForceOrientation.NONE);
    }

    private void registerPermissionReceiver() {
        // The receiver is only created on Android M and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only one receiver exists at a time. A second storePicture request while one is
            // waiting reuses it and only overwrites pendingUri.
            if (permissionReceiver == null) {
                permissionReceiver = new PermissionResultReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The request codes must match those used in storePicture. For 60002 the
                        // result extra is a boolean, and for 60004 it is a folder string.
                        if (intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0) == 60002) {
                            if (intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false)) {
                                startDownload(pendingUri, null);
                            }
                        } else if(intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0) == 60004) {
                            // An empty result means that no folder was picked, so nothing is saved.
                            String folder = intent.getStringExtra("RequestPermissionActivity.BroadCast.Result");
                            // An empty folder string leaves the picture unsaved. A non-empty one
                            // becomes the download's target name.
                            if (!"".equals(folder)) {
                                startDownload(pendingUri, folder);
                            }
                        }
                        // Unregisters after any broadcast on this action, including ones with
                        // other codes, so each new request registers again.
                        unregisterPermissionReceiver();
                    }
                };
                // Registered with the application context's LocalBroadcastManager, the same one
                // used when unregistering.
                LocalBroadcastManager.getInstance(getWebViewContext().getApplicationContext()).registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
            }
        }
    }

    private void unregisterPermissionReceiver() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionReceiver != null) {
                LocalBroadcastManager.getInstance(getWebViewContext().getApplicationContext()).unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    public void injectBridge(AdWebView webView) {
        // The creative's JavaScript reaches the bridge under this global name.
        webView.addJavascriptInterface(bridge, "inova_android_mraid");
    }

    synchronized public void setState(int state) {
        this.state = state;
        // The active flag is true only for the expanded states 2 and 5. The non-short-circuit | on
        // booleans gives the same result as ||.
        AdSdkState.setActive(state == 2 | state == 5);
    }

    /**
     * Goes through the bridge's close, so an app-started close passes the same state and placement
     * checks as one started by the creative.
     */
    public void closeAd() {
        //close the ad through the MRAID JS bridge
        bridge.close();
    }

    public void close() {
        closeAd();
    }

    boolean isDestroyed() {
        return destroyed;
    }

    public void onDetached() {
        // Detaching only drops viewability. The state stays as it is.
        setViewable(false);
    }

    public void destroy() {
        destroyed = true;
    }

    private void leaveApplication() {
        // Notifying app that ad requested user to leave it.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                AdView adView = adViewRef.get();
                if(adView != null) {
                    adView.onLeaveApplication();
                }
            }
        });
    }

    @SuppressLint("SwitchIntDef")
    private MRAIDState toMraidState(int state) {
        switch(state) {
            case 0:
                return MRAIDState.LOADING;
            case 1:
                return MRAIDState.DEFAULT;
            case 2:
            case 5:
                return MRAIDState.EXPANDED;
            case 3:
                return MRAIDState.RESIZED;
            case 4:
                return MRAIDState.HIDDEN;
        }
        return MRAIDState.LOADING;
    }

    /**
     * The script runs later on the main thread. webView is read at run time, so a script is
     * dropped if there is no web view or it is destroyed by then, and it goes to a replacement set
     * by setWebView.
     */
    private void runJavascript(String js) {
        final String javascript = js;

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if(webView != null && !webView.isDestroyed()) {
                    webView.loadUrl("javascript:" + javascript);
                }
            }
        });
    }

    /**
     * Posts the given work to the main thread.
     * @param runnable The work to be run on the main thread
     */
    private void postToMainThread(Runnable runnable) {
        // A new Handler is made on each call, but all of them use the main looper, so posted work
        // runs in the order it was posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Notifying mraid js

    void notifyReady() {
        // Dimensions go first because updatePosition returns early without displayRect. The
        // position is set through view.post, so it may land after the ready event.
        updateDimensions();
        updatePosition();

        runJavascript("mraid.notifyReadyEventListeners();");
    }

    public void notifyError(String message, String action) {
        // Both values are escaped because they are placed inside single-quoted JavaScript string
        // literals.
        runJavascript(String.format("mraid.notifyErrorEventListeners('%s','%s');", escapeJs(message), escapeJs(action)));
    }

    // Escapes a value placed inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first, so the backslashes added for quotes and line breaks are
        // not doubled. For example, it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void notifyStateChange(final int state) {
        // The page gets the state name, and the public listener gets the MRAIDState mapping on the
        // main thread.
        runJavascript(String.format("mraid.notifyStateChangeEventListeners('%s');", stateName(state)));

        // Notify public listeners
        final MRAIDListener listener = listenerRef.get();
        if(listener != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChange(toMraidState(state));
                }
            });
        }
    }

    private void notifyViewableChange(boolean viewable) {
        // %b renders the flag as the literal true or false, so it is a JavaScript boolean, not a
        // string.
        runJavascript(String.format("mraid.notifyViewableChangeEventListeners(%b);", viewable));
    }

    public void notifySizeChange(int width, int height) {
        final Context context = getDisplayContext();

        if (context != null) {
            // Locale.US keeps %d formatting to ASCII digits whatever the device locale is. Pixels
            // are converted to dp first.
            runJavascript(
                    String.format(Locale.US, "mraid.notifySizeChangeEventListeners(%d,%d);",
                            AdUtils.pxToDp(context, width), AdUtils.pxToDp(context, height)));
        }
    }

    /**
     * Sets the state first, so the event and the listener see the new value. Viewability is then
     * checked again for that state.
     */
    synchronized void updateState(int state) {
        this.setState(state);
        this.notifyStateChange(state);
        this.updateViewability();
    }

    @SuppressLint("SwitchIntDef")
    private String stateName(int state) {
        switch (state) {
            case 0:
                return "loading";
            case 1:
                return "default";
            case 2:
                return "expanded";
            case 3:
                return "resized";
            case 4:
                return "hidden";
        }
        return "loading";
    }

    // Getters and setters

    WeakReference<AdView> getAdViewRef() {
        return adViewRef;
    }

    public void setViewCallbacks(ViewCallbacks viewCallbacks) {
        this.viewCallbacksRef = new WeakReference<ViewCallbacks>(viewCallbacks);
    }

    public ViewCallbacks getViewCallbacks() {
        // Returns null both when no callbacks were set and when they have been collected.
        return viewCallbacksRef == null ? null : viewCallbacksRef.get();
    }

    public void setListener(MRAIDListener listener) {
        listenerRef = new WeakReference<MRAIDListener>(listener);
    }

    public void setViewListener(ViewListener viewListener) {
        viewListenerRef = new WeakReference<ViewListener>(viewListener);
    }

    // Notifying or communicating with private and public listeners

    private void notifyViewClosed() {
        // Runs on the main thread. The private callbacks hear onClose before the ad view gets
        // onMraidClose.
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                ViewCallbacks viewCallbacks = viewCallbacksRef.get();

                if (viewCallbacks != null) {
                    viewCallbacks.onClose();
                }

                AdView adView = adViewRef.get();
                if(adView != null) {
                    adView.onMraidClose();
                }
            }
        });
    }

    private void notifyListenerClose(final int state) {
        final MRAIDListener listener = listenerRef.get();
        if(listener != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onClose(toMraidState(state));
                }
            });
        }
    }

    private void notifyCustomCloseChanged() {
        // The callbacks object is taken at call time, but useCustomClose is read at run time, so
        // each posted call delivers the latest flag.
        final ViewCallbacks viewCallbacks = viewCallbacksRef.get();
        if (viewCallbacks == null) {
            return;
        }

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                viewCallbacks.onCustomCloseChanged(useCustomClose);
            }
        });
    }

    public void onVisibilityChanged(int visibility) {
        // Any state other than VISIBLE makes the ad not viewable at once. VISIBLE checks again by
        // state, so a default-state ad that is less than half shown stays not viewable.
        if (visibility != View.VISIBLE) {
            setViewable(false);
        } else {
            updateViewability();
        }
    }

    public void appOnAdViewVisibilityChanged(int visibility) {
        onVisibilityChanged(visibility);
    }

    /**
     * Updates viewability according to the current state.
     */
    private void updateViewability() {
        // States 2, 3 and 5 count as viewable and 4 as not viewable. State 1 depends on the
        // visible area, and state 0 leaves the value unchanged.
        if (this.state == 3) {
            this.setViewable(true);
        } else if(this.state == 4) {
            this.setViewable(false);
        } else if (this.state == 2 || this.state == 5) {
            this.setViewable(true);
        } else {
            AdView viewInstance = adViewRef.get();

            if(this.state == 1 && viewInstance != null) {
                this.setViewable(isMostlyVisible(viewInstance, 0.5f));
            }
        }
    }

    /**
     * Compares visible pixel area with the full area. A 320x50 view is 16000 px², so a 320x30
     * visible part (9600 ≥ 8000) passes and 320x20 (6400) fails.
     */
    private boolean isMostlyVisible(AdView view, @FloatRange(from = 0.0, to = 1.0) float ratio) {
        Rect r = new Rect();
        // getLocalVisibleRect returns false when no part of the view is visible, and that counts
        // as not viewable.
        if(view.getLocalVisibleRect(r)) {
            int visibleSpace = r.width() * r.height();
            int currentSpace = view.getWidth() * view.getHeight();

            // The int product is promoted to float when multiplied by ratio, so the threshold can
            // be fractional.
            return visibleSpace >= currentSpace * ratio;
        } else {
            return false;
        }
    }

    private void setViewable(boolean viewable) {
        // Repeated values are ignored, so the page only gets viewable events when the value
        // changes.
        if (this.viewable == viewable) {
            return;
        }

        this.viewable = viewable;
        notifyViewableChange(this.viewable);
    }

    synchronized public int getState() {
        return this.state;
    }

    synchronized public boolean isUseCustomClose() {
        return useCustomClose;
    }

    public SupportedFeatures getDeviceFeatures() {
        return features;
    }

    /**
     * Note that sometimes expanded ad's parent view is not {@link AdWebView}. Thus, one has to
     * use this method instead of just calling {@code getContext} on {@link AdWebView}.
     * @return
     *      The view's context or null if context is not set.
     */
    @Nullable
    private Context getDisplayContext() {
        // The order is the private host's context, then the ad view's parent's context, else null.
        // An ad view with no parent gives null.
        final ViewCallbacks viewCallbacks = viewCallbacksRef.get();

        // If there is a private view case, use that context
        if (viewCallbacks != null) {
            Context context = viewCallbacks.getHostContext();

            if (context != null) {
                return context;
            }
        }

        final AdView adView = adViewRef.get();

        if (adView != null) {
            if (adView.getParent() != null) {
                return ((View) adView.getParent()).getContext();
            }
        }

        return null;
    }

    public synchronized void onSizeChanged(int w, int h) {
        // Size changes are ignored while loading, so the page gets no size events before the state
        // changes from 0.
        if (state == 0) {
            return;
        }

        updateDimensions();

        // The default state and placements 1 and 2 report the given size. Other states of an
        // inline ad, such as expanded or resized, report the web view's own size instead.
        if (this.state == 1
                || this.placementType == 1
                || this.placementType == 2) {
            notifySizeChange(w, h);
        } else {
            notifySizeChange(this.webView.getWidth(), this.webView.getHeight());
        }
    }

    private synchronized void updateDimensions() {
        AdView viewInstance = adViewRef.get();

        if (viewInstance == null) {
            return;
        }

        // Outside the expanded states, the expand size is set again from the current screen, so
        // rotation is picked up. While expanded, the current expansion keeps its size.
        if (expandProperties != null && state != 2 && state != 5) {
            //screen size can change between portrait and landscape so need to reset with current screensize.
            Point screensize = AdUtils.getScreenSize(viewInstance.getContext());
            expandProperties.setWidth(AdUtils.pxToDp(viewInstance.getContext(), screensize.x));
            expandProperties.setHeight(AdUtils.pxToDp(viewInstance.getContext(), screensize.y));
            expandProperties.setSizeUnset(true);
        }

        Context context = viewInstance.getContext();
        // The window frame becomes displayRect. maxSize is its width and height in dp, so it can
        // be smaller than screenSize.
        displayRect = AdUtils.getWindowFrame(context);

        //update max size
        this.maxSize =
                new JsonSize(
                        AdUtils.pxToDp(context, this.displayRect.right - this.displayRect.left),
                        AdUtils.pxToDp(context, this.displayRect.bottom - this.displayRect.top));

        Point point = AdUtils.getScreenSize(context);
        this.screenSize = new JsonSize(AdUtils.pxToDp(context, point.x), AdUtils.pxToDp(context, point.y));
    }

    private void notifyMraidDetected() {
        // Runs at most once; onFirstCall and markMraidDetected share this guard.
        if (mraidDetected) {
            return;
        }

        mraidDetected = true;

        // Notify the view listener
        ViewListener viewListener = viewListenerRef.get();

        if (viewListener != null) {
            viewListener.onHidden();
        }
    }

    synchronized void updatePosition() {
        // Returns early until updateDimensions has set displayRect.
        if (displayRect == null) {
            return;
        }

        final AdView view = adViewRef.get();

        if (view == null) {
            return;
        }

        // The position is calculated on the view's own thread through view.post, then stored by
        // the synchronized setPosition.
        view.post(new Runnable() {
            @Override
            public void run() {
                setPosition(calculatePosition(view));
            }
        });
    }

    public synchronized void onScrollChanged() {
        updatePosition();
    }

    void updateDefaultPosition() {
        updatePosition();
    }

    private synchronized void setPosition(final Position position) {
        defaultPosition = position;
    }

    @Nullable
    public synchronized Rect getMaxSizeRect() {
        return displayRect;
    }

    synchronized ExpandProperties ensureExpandProperties() throws IllegalStateException {
        // In state 0 the error event is sent first and then the exception is thrown, so callers
        // must handle IllegalStateException.
        if (this.state == 0) {
            notifyError("getExpandProperties called while state is still loading", "getExpandProperties");
            throw new IllegalStateException("Cannot be called while state == loading");
        }

        if (expandProperties == null) {
            //initial properties use the screen size
            Context context = getWebViewContext();
            final Point point = AdUtils.getScreenSize(context);
            // The width and height are the screen size in dp, and the custom close flag starts as
            // null.
            expandProperties = new ExpandProperties(AdUtils.pxToDp(context, point.x), AdUtils.pxToDp(context, point.y), null);
        }

        return expandProperties;
    }

    synchronized void setOrientationListenerRef(WeakReference<OrientationListener> listenerRef) {
        orientationListenerRef = listenerRef;
    }

    synchronized OrientationProperties getOrientationProperties() {
        return orientationProperties;
    }

    synchronized void setOrientationListener(WeakReference<OrientationListener> listenerRef) {
        setOrientationListenerRef(listenerRef);
    }

    /**
     * Same result as getOrientationProperties.
     */
    synchronized OrientationProperties getOrientationProperties2() {
        return getOrientationProperties();
    }

    @Nullable
    synchronized public JsonSize getMaxSize() {
        return this.maxSize;
    }

    /**
     * The bounds, in dp, that a resized ad must keep to: the max size.
     */
    @Nullable
    synchronized public JsonSize getScreenSize() {
        // Returns the max size from getMaxSize, not the screenSize field.
        return getMaxSize();
    }

    synchronized public ResizeProperties getResizeProperties() {
        return resizeProperties;
    }

    /**
     * The resize the creative asked for, as the ad view reads it.
     */
    public static class ResizeRequest {
        private final ResizeProperties properties;

        ResizeRequest(ResizeProperties properties) {
            this.properties = properties;
        }

        public ResizeProperties getProperties() {
            return properties;
        }
    }

    @Nullable
    synchronized public ResizeRequest getResizeRequest() {
        // A new wrapper is made on each call around the current properties. It is null until
        // setResizeProperties has succeeded.
        return resizeProperties != null ? new ResizeRequest(resizeProperties) : null;
    }

    synchronized public Position getCurrentPosition() {
        // Measured from the web view, not the ad view, at the time of the call.
        return calculatePosition(this.webView);
    }

    /**
     * For an inline ad that is not expanded, the offset is relative to displayRect. For example, a
     * screen y of 300 px with a top of 80 gives 220 px, and then all four values are converted to
     * dp.
     */
    private Position calculatePosition(final View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        //for inline placements that are not expanded the position is relative to the display region
        if (placementType != 2
                && placementType != 1
                && state != 2
                && state != 5
                && displayRect != null) {
            location[0] -= displayRect.left;
            location[1] -= displayRect.top;
        }
        Context context = getWebViewContext();

        return new Position(AdUtils.pxToDp(context, location[0]), AdUtils.pxToDp(context, location[1]),
                AdUtils.pxToDp(context, view.getWidth()), AdUtils.pxToDp(context, view.getHeight()));
    }

    synchronized public Position getDefaultPosition() {
        return this.defaultPosition;
    }

    synchronized public int getLoadState() {
        // Returns the placement type given to the constructor.
        return placementType;
    }

    // Downloading files

    private void addDownloadCallback(FileDownloader.DownloadCallback callback) {
        // The list is created on the first download.
        if (pendingDownloads == null) {
            pendingDownloads = new ArrayList<FileDownloader.DownloadCallback>();
        }
        pendingDownloads.add(callback);
    }

    private void removeDownloadCallback(FileDownloader.DownloadCallback callback) {
        if (pendingDownloads == null) {
            return;
        }

        pendingDownloads.remove(callback);
    }

    private void startDownload(String url, @Nullable String nameWithExtension) {
        FileDownloader.DownloadCallback callback = new FileDownloader.DownloadCallback() {
            @Override
            public void onFinished(String filename) {
                // Each callback removes itself when its download ends, whether it finished or
                // failed.
                removeDownloadCallback(this);
            }

            @Override
            public void onFailed(String message) {
                removeDownloadCallback(this);
            }
        };

        addDownloadCallback(callback);

        // The application context is used, so the download does not depend on the web view's
        // context. The name is either the folder string from the permission result or null.
        new FileDownloader(callback, getWebViewContext().getApplicationContext(),
                url, nameWithExtension).start();
    }

    // MRAID detected

    @Override
    public void onFirstCall() {
        // Called on the first bridge call. The constructor sets this controller as the bridge
        // host's listener.
        notifyMraidDetected();
    }

    void markMraidDetected() {
        notifyMraidDetected();
    }

    public boolean isMraidDetected() {
        return mraidDetected;
    }
}
