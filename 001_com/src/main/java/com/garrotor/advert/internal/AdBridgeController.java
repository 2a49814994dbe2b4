/*
 * Connects an ad's web view to native code in both directions: the page calls the JsBridgeImpl
 * entry points through the object added by registerJavascriptInterface, and native replies and
 * events go back as javascript: urls that call vrvsdk functions with escaped string arguments.
 * Most entry points move from the web view's bridge thread to the main thread by posting a
 * Runnable, and they answer through a callback id. Shared state lives on the controller: a weak
 * reference to the ad view, subscriber counters that gate scroll, volume and visibility events,
 * the last scroll snapshot, and the share progress dialog and permission receiver. Sharing an
 * image runs share, an optional storage permission round trip through PermissionResultReceiver,
 * then handleDownload and finally runShareIntent.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrotor.advert.AdView;
import com.garrotor.advert.BackgroundTasks;
import com.garrotor.advert.Size;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveJsBridge;
import com.garrotor.advert.AdContent;
import com.garrotor.advert.prefs.AdIdSettings;
import com.garrotor.advert.prefs.PrefsStore;
import com.garrotor.advert.internal.action.DownloadProgress;
import com.garrotor.advert.internal.action.ImageDownloadTask;
import com.garrotor.advert.internal.action.PictureSaver;
import com.garrotor.advert.permissions.PermissionType;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.vrvtypes.ResizeAttributes;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage the calls in and out of the webview.
 */
public class AdBridgeController {

    /**
     * Package-private so that PermissionResultReceiver can call handleDownload and runShareIntent
     * on it. This wrapper, not JsBridgeImpl itself, is what registerJavascriptInterface exposes to
     * the page, and updateScrollState also sends its events through it.
     */
    final VerveJsBridge jsBridge;
    /**
     * Starts as an empty reference and is replaced in the constructor. Because only a weak hold is
     * kept, the controller does not keep the view alive, and every reader calls get() and treats
     * null as the ad view being gone.
     */
    WeakReference<AdView> adViewRef = new WeakReference<>(null);

    private final AdWebView webView;
    /**
     * Returned verbatim to the page by userLocation when useFixedLocation is true, in place of a
     * location looked up from the device.
     */
    private final String fixedLocation;
    private final boolean useFixedLocation;
    /**
     * The subscribe and unsubscribe entry points change these counters on the bridge thread,
     * adding one or removing one per call with no lower bound. More unsubscribes than subscribes
     * therefore drive a count below zero, and later subscribes must first climb back past zero
     * before events flow again.
     */
    private long scrollSubscribers = 0;
    /**
     * Also decides when the volume listener is registered: only a subscribe that finds this count
     * at exactly zero registers one.
     */
    private long deviceSubscribers = 0;
    /**
     * Starts visibility tracking whenever a subscribe leaves it above zero and stops tracking once
     * an unsubscribe leaves it below one. getVisibilitySubscriberCount exposes it.
     */
    private long visibilitySubscribers = 0;
    /**
     * Created in the constructor as an AdViewLooperListener bound to this controller, so it is
     * never null after construction.
     */
    private final VisibilityListener visibilityCallback;
    /**
     * Null until the first updateScrollState call; sendScrollDataEvent replies with an error while it
     * is null.
     */
    private String lastScrollData = null;
    /**
     * Holds the music-stream volume listener. subscribeDeviceAttributesListener registers it, and
     * stopTracking and unsubscribeScrollDataListener unregister it.
     */
    private final VolumeMonitor sensorMonitor;
    /**
     * Shown while an image to share downloads. runShareIntent and release close it
     * and set the field back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Held only between a share that needs the storage permission and the permission broadcast.
     * registerPermissionReceiver creates it, and unregisterPermissionReceiver clears it after the
     * broadcast arrives.
     */
    private ShareRequest permissionReceiver;

    /**
     * Lets the bridge start and stop the ad view's visibility polling without touching AdView
     * directly. The visibility subscribe and unsubscribe entry points call it based on the
     * subscriber count.
     */
    interface VisibilityListener {
        void startVisibilityTracking();
        void stopVisibilityTracking();
    }

    /**
     * Implements every page-facing call. It keeps only a weak reference to the controller, so the
     * object held by the web view does not keep the controller alive. Every method, and every
     * Runnable it posts, fetches the owner again and does nothing once the owner has been
     * collected.
     */
    private static class JsBridgeImpl implements VerveJsBridge {

        private final WeakReference<AdBridgeController> ownerRef;

        JsBridgeImpl(AdBridgeController owner) {
            ownerRef = new WeakReference<>(owner);
        }

        private AdBridgeController getOwner() {
            return ownerRef.get();
        }

        /**
         * Pushes one scroll snapshot to the page by loading a javascript: url that calls
         * vrvsdk.executeScrollEventListeners with the escaped JSON as its single-quoted argument.
         * It does nothing when the web view is destroyed or json is null. It runs on the main
         * thread because WebView methods such as loadUrl belong to the UI thread.
         */
        private void executeScrollCallback(String json) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                AdWebView webView = owner.webView;
                try {
                    if (!webView.isDestroyed() && json != null) {
                        webView.loadUrl(String.format("javascript:vrvsdk.executeScrollEventListeners('%s');", escapeForJsString(json)).replace('\t', ' ').replace('\n', ' '));
                    }
                } catch (NullPointerException e) {
                    // Intentionally blank
                }
            }
        }

        private void executeStandardCallback(String json, String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                try {
                    AdWebView webView = owner.webView;
                    if (!webView.isDestroyed() && !TextUtils.isEmpty(callbackId) && json != null) {
                        webView.loadUrl(String.format("javascript:vrvsdk.executeStandardCallback('%s','%s');", escapeForJsString(json), escapeForJsString(callbackId)).replace('\t', ' ').replace('\n', ' '));
                    }
                } catch (NullPointerException e) {
                    // Intentionally blank
                }
            }
        }

        /**
         * Uses the same pattern as the scroll helper but targets
         * vrvsdk.executeDeviceAttributesListeners. Its only caller is the volume callback
         * registered by subscribeDeviceAttributesListener, which passes the volume level and mute
         * state as JSON.
         */
        private void executeDeviceAttributesCallback(String json) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                AdWebView webView = owner.webView;
                try {
                    if (!webView.isDestroyed() && json != null) {
                        webView.loadUrl(String.format("javascript:vrvsdk.executeDeviceAttributesListeners('%s');", escapeForJsString(json)).replace('\t', ' ').replace('\n', ' '));
                    }
                } catch (NullPointerException e) {
                    // Intentionally blank
                }
            }
        }

        /**
         * Targets vrvsdk.executeVisibilityChangeListeners. It is used only to send the current
         * state right after a visibility subscribe; setVisible builds the same call itself for
         * later changes.
         */
        private void executeVisibilityCallback(String json) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                AdWebView webView = owner.webView;
                try {
                    if (!webView.isDestroyed() && json != null) {
                        webView.loadUrl(String.format("javascript:vrvsdk.executeVisibilityChangeListeners('%s');", escapeForJsString(json)).replace('\t', ' ').replace('\n', ' '));
                    }
                } catch (NullPointerException e) {
                    // Intentionally blank
                }
            }
        }

        /**
         * Checks if this device has an app installed to handle the Uri.
         *
         * @param uri The Uri to check.
         * @param callbackId Callback id for JS callback.
         */
        @Override
        @JavascriptInterface
        public void canOpen(final String uri, final String callbackId) {
            // Calls from the page arrive on the web view's bridge thread, so the work is posted to
            // the main thread. An empty uri gets an error reply. Otherwise the reply is the true
            // or false result of AdUtils.isIntentResolvable for an ACTION_VIEW intent on the
            // parsed uri. When the web view has no context, no reply is sent.
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The owner is fetched again inside the Runnable because it may have been
                        // collected between posting and running. The same pattern repeats in every
                        // posted block below.
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            if (!TextUtils.isEmpty(uri)) {
                                Context context = owner.getWebViewContext();
                                if (context != null) {
                                    boolean returnValue;
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    returnValue = AdUtils.isIntentResolvable(context, intent);
                                    executeStandardCallback(JsonResponses.resultJson(returnValue), callbackId);
                                }
                            } else {
                                executeStandardCallback(JsonResponses.errorJson("Invalid Scheme/URL."), callbackId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Save a local notification message.
         *
         * @param message The message to show in the notification.
         * @param dateString The time of the notification.
         * @param callbackId The callback id for the JS callback.
         */
        @Override
        @JavascriptInterface
        public void scheduleLocalNotification(final String message, final String dateString, final String callbackId) {
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            // Validation runs in order: an empty message fails first, then a date
                            // that AdUtils.parseDate cannot read. Each failure replies and returns
                            // before anything is stored.
                            if (TextUtils.isEmpty(message)) {
                                executeStandardCallback(JsonResponses.errorJson("Notification text missing."), callbackId);
                                return;
                            }
                            Date tt = AdUtils.parseDate(dateString);
                            if (tt == null) {
                                executeStandardCallback(JsonResponses.errorJson("Notification date missing or invalid."), callbackId);
                                return;
                            }

                            // Without a web view context nothing is stored and no reply is sent.
                            Context context = owner.getWebViewContext();
                            if (context != null) {
                                // The notification is saved in the background as it accesses the prefs.
                                new BackgroundTasks().runVoidAsync(new BackgroundTasks.ValueCallback<Void>() {
                                    @Override
                                    public void doWork(Void nothing) {
                                        if (owner != null) {
                                            owner.saveNotification(message, dateString);
                                        }
                                    }
                                });

                                // The parsed date goes to AdUtils.storeDate on the main thread,
                                // while the raw dateString is saved to the prefs in the
                                // background. Success is replied at once, without waiting for the
                                // background save to finish.
                                AdUtils.storeDate(context, message, tt);
                                executeStandardCallback(JsonResponses.successJson(), callbackId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Requests that the adView window is made transparent.
         *
         * @param callbackId A callback id passed up to JS.
         */
        @Override
        @JavascriptInterface
        public void setWindowTransparent(final String callbackId) {
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            // The error reply is tied to the reference field itself being null. A
                            // reference whose view has been collected sends no reply, and success
                            // is reported only after setBackgroundTransparent has run.
                            if (owner.adViewRef != null) {
                                AdView a = owner.adViewRef.get();
                                if (a != null) {
                                    a.setBackgroundTransparent();
                                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                                }
                            } else {
                                executeStandardCallback(JsonResponses.errorJson("No instance of adView."), callbackId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Get a description of the current state of the adView's requirement for user action.
         *
         * @param callbackId The callback for invoking the return value.
         */
        @Override
        @JavascriptInterface
        public void getMediaPlaybackRequiresUserAction(final String callbackId) {
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            if (owner.adViewRef != null) {
                                AdView a = owner.adViewRef.get();
                                if (a != null) {
                                    // Replies with the ad view's current flag wrapped by
                                    // JsonResponses.resultJson.
                                    executeStandardCallback(JsonResponses.resultJson(a.getMediaPlaybackRequiresUserAction()), callbackId);
                                }
                            } else {
                                JsonResponses.errorJson("No instance of adView");
                            }
                        }
                    }
                });
            }
        }

        /**
         * Sets the 'touch ignore zones' on the adView.
         *
         * @param bounds A json object describing the list of zones.
         * @param callbackId The callback for invoking the return value.
         */
        @Override
        @JavascriptInterface
        public void setTouchIgnoreZones(final String bounds, final String callbackId) {
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            if (owner.adViewRef != null) {
                                AdView a = owner.adViewRef.get();
                                if (a != null) {
                                    try {
                                        // parseBounds builds the whole list before any zone is
                                        // set, so a malformed list never installs part of itself.
                                        // On a JSONException the zones are reset to an empty list,
                                        // and the reply carries the exception message with result
                                        // false.
                                        List<ElementBounds> items = owner.parseBounds(bounds);
                                        a.setTouchIgnoreZones(items);
                                        executeStandardCallback(JsonResponses.resultJson(true), callbackId);
                                    } catch (JSONException ex) {
                                        a.setTouchIgnoreZones(new ArrayList<ElementBounds>());
                                        executeStandardCallback(JsonResponses.errorWithResultJson(ex.getMessage(), false), callbackId);
                                    }
                                }
                            } else {
                                JsonResponses.errorJson("No instance of adView");
                            }
                        }
                    }
                });
            }
        }

        /**
         * Returns the most recent scroll data event attributes.
         *
         * @param callbackId A callback for invoking the return value.
         */
        @Override
        @JavascriptInterface
        public void sendScrollDataEvent(final String callbackId) {
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            // Reads the snapshot that updateScrollState last stored and sends it
                            // unchanged as the reply, so the page gets the same JSON that the
                            // scroll listeners received.
                            String scrollData = owner.lastScrollData;
                            if (scrollData != null) {
                                executeStandardCallback(scrollData, callbackId);
                            } else {
                                executeStandardCallback(JsonResponses.errorJson("No last scroll state."), callbackId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Notify that the adView has scrolled in its window.
         *
         * @param buildPositionJson The position data passed to the scroll listeners.
         */
        @Override
        public void onScrollDataEvent(final String buildPositionJson) {
            // Not exposed to the page; updateScrollState calls it. Events are dropped, not queued,
            // while the scroll count is zero or less.
            AdBridgeController owner = getOwner();
            if (owner != null) {
                long scrollSubscribers = owner.scrollSubscribers;
                if (scrollSubscribers > 0) {
                    // Only the JSON string is captured. The posted block does not check the count
                    // again, so an event already posted is delivered even if the last subscriber
                    // leaves before it runs.
                    owner.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            executeScrollCallback(buildPositionJson);
                        }
                    });
                }
            }
        }

        /**
         * Get the styling metadata for the creative
         *
         * @param callbackId The callback to be executed when the styling metadata is obtained
         */
        @Override
        @JavascriptInterface
        public void getStyling(final String callbackId) {
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            if (owner.adViewRef != null) {
                                AdView a = owner.adViewRef.get();
                                if (a != null) {
                                    // Unset styling metadata produces an error reply rather than
                                    // an empty styling object.
                                    if (a.isStylingMetadataSet()) {
                                        // If the styling metadata has been set pass it to the caller
                                        executeStandardCallback(JsonResponses.stylingJson(a.getStylingMetadata()), callbackId);
                                    } else {
                                        executeStandardCallback(JsonResponses.errorJson("No style metadata set."), callbackId);
                                    }
                                }
                            } else {
                                executeStandardCallback(JsonResponses.errorJson("No instance."), callbackId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Registers a new creative.
         *
         * @param content A json string containing attribute info.
         * @param callbackId A callback id to return the function run status.
         */
        @Override
        @JavascriptInterface
        public void registerCreative(final String content, final String callbackId) {
            // Without a callback id nothing could be answered, so the call is ignored before any
            // parsing.
            if (TextUtils.isEmpty(callbackId)) {
                return;
            }
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                // When the ad view is already gone the call ends here with no reply at all.
                if (owner.adViewRef != null && owner.adViewRef.get() != null) {
                    String errorMessage = null;
                    try {
                        // The JSON is parsed on the bridge thread, and any exception lands in the
                        // catch below, where its message becomes the error reply. Only the ctg
                        // string is used: {"ctg":"abc"} registers content abc, while {"ctg":""} or
                        // a missing key takes the missing-id branch.
                        String val = new JSONObject(content).optString("ctg");
                        if (!TextUtils.isEmpty(val)) {
                            final AdContent adContent = new AdContent();
                            adContent.setContent(val);

                            // The ad view is fetched again on the main thread. Success is replied
                            // even if the view has been collected by then, because the reply sits
                            // outside that null check.
                            owner.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    AdBridgeController owner = getOwner();
                                    if (owner != null) {
                                        if (owner.adViewRef != null) {
                                            AdView a = owner.adViewRef.get();
                                            if (a != null) {
                                                a.setRegistrationAttributes(adContent);
                                            }
                                        }
                                        executeStandardCallback(JsonResponses.successJson(), callbackId);
                                    }
                                }
                            });
                        } else {
                            errorMessage = "The Creative ID (\"ctg\") is required for registration.";
                        }
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }

                    // The missing-ctg case and parse exceptions both arrive here, so one posted
                    // Runnable sends the error either way.
                    if (errorMessage != null) {
                        final String message = errorMessage;
                        owner.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                executeStandardCallback(JsonResponses.errorJson(message), callbackId);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Requests a new size for the ad view.
         *
         * @param bounds Json string, representing the requested size of the ad view.
         * @param attributes Animation attributes to be applied.
         * @param callbackId Js callback id that will run when the bounds change is complete.
         */
        @Override
        @JavascriptInterface
        public void requestNewBounds(String bounds, String attributes, String callbackId) {
            if (TextUtils.isEmpty(callbackId)) {
                return;
            }
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                // The ad view is checked on the bridge thread here. Error replies go through
                // onResizeResult, which posts to the main thread.
                if (owner.adViewRef != null && owner.adViewRef.get() != null) {
                    AdView a = owner.adViewRef.get();
                    // Without a resize callback on the ad view nothing can carry out the request,
                    // so it fails at once through onResizeResult.
                    if (!a.isAdResizeCallbackSet()) {
                        owner.onResizeResult(false, "AdResizeCallback not set.", null, callbackId);
                        return;
                    }
                    ResizeBounds bo = new ResizeBounds();
                    ResizeAttributes at = new ResizeAttributes();
                    // Any Throwable from either parser, including runtime exceptions, becomes the
                    // same generic error.
                    try {
                        bo.parseFromJson(bounds);
                        at.parseFromJson(attributes);
                    } catch (Throwable ex) {
                        owner.onResizeResult(false, "Could not parse bounds or attributes.", null, callbackId);
                        return;
                    }
                    // Hands the request to the ad view on the bridge thread with only the
                    // animation flag from the attributes. No reply is sent here; the callback id
                    // travels with the request.
                    a.invokeAdResizeCallback(bo, at.isResizeAnimation(), callbackId);
                } else {
                    owner.onResizeResult(false, "AdView instance lost.", null, callbackId);
                }
            }
        }

        /**
         * Gets the current visibility status of the ad view.
         *
         * @return True if visible, false otherwise.
         */
        @Override
        @JavascriptInterface
        public boolean isVisible() {
            // Answered synchronously on the bridge thread because it returns a value to the page.
            // False covers both a hidden ad view and a missing controller, reference or view.
            AdBridgeController owner = getOwner();
            return owner != null && (owner.adViewRef != null && owner.adViewRef.get() != null && owner.adViewRef.get().getLastVisibleState());
        }

        /**
         * Gets the default visibility state of the ad view.
         *
         * @return True if the default visibility state is visible, false otherwise.
         */
        @Override
        @JavascriptInterface
        public boolean getDefaultVisibility() {
            // Uses the same fallbacks as isVisible: any missing link among the controller, the
            // reference and the view yields false.
            AdBridgeController owner = getOwner();
            return owner != null && (owner.adViewRef != null && owner.adViewRef.get() != null && owner.adViewRef.get().getDefaultVisibilityState());
        }

        /**
         * Subscribes to the scroll data listener. Scroll events are only sent while there are subscribers.
         * Can be subscribed multiple times.
         *
         * @param callbackId Callback id that receives a success response.
         */
        @Override
        @JavascriptInterface
        public void subscribeScrollDataListener(final String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        executeStandardCallback(JsonResponses.successJson(), callbackId);
                    }
                });
                // The counter changes on the bridge thread, not inside the posted Runnable, so the
                // reply and the count update are not ordered against each other.
                owner.scrollSubscribers++;
            }
        }

        /**
         * Unsubscribes from the scroll data listener.
         *
         * @param callbackId Callback id that receives a success response.
         */
        @Override
        @JavascriptInterface
        public void unsubscribeScrollDataListener(final String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        executeStandardCallback(JsonResponses.successJson(), callbackId);
                    }
                });
                owner.scrollSubscribers--;

                // Removing a scroll subscriber also unregisters the volume listener when the
                // device attributes count is zero.
                if (owner.deviceSubscribers == 0) {
                    Context context = owner.getWebViewContext();
                    if (context != null) {
                        owner.sensorMonitor.unregisterVolumeListener(context);
                    }
                }
            }
        }

        /**
         * Subscribes to the device attributes for getting notified on volume change. The volume listener is
         * registered for the first subscriber. Can be subscribed multiple times.
         *
         * @param callbackId Callback id that receives a success response.
         */
        @Override
        @JavascriptInterface
        public void subscribeDeviceAttributesListener(final String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        executeStandardCallback(JsonResponses.successJson(), callbackId);
                    }
                });

                // Only a subscribe that finds the count at zero registers the listener, and the
                // increment comes after this check. For example, the first subscribe moves 0 to 1
                // and registers, while the second moves 1 to 2 and shares the same listener.
                if (owner.deviceSubscribers == 0) {
                    Context context = owner.getWebViewContext();
                    if (context != null) {
                        owner.sensorMonitor.registerVolumeListener(context, AudioManager.STREAM_MUSIC, new VolumeMonitor.VolumeListener() {
                            @Override
                            public void onVolumeChanged(int streamType, final float volumeLevel) {
                                // Each volume change is posted to the main thread, and the count
                                // is checked again there so nothing is pushed once it has fallen
                                // to zero or below.
                                final AdBridgeController owner2 = getOwner();
                                if (owner2 != null) {
                                    owner2.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AdBridgeController owner = getOwner();
                                            if (owner != null) {
                                                if (owner.deviceSubscribers > 0) {
                                                    // canvas holds the mute state and stays false when
                                                    // the web view has no context.
                                                    boolean canvas = false;
                                                    Context context = owner.getWebViewContext();
                                                    if (context != null) {
                                                        canvas = AdUtils.isMuted(context);
                                                    }
                                                    executeDeviceAttributesCallback(JsonResponses.settingsJson(volumeLevel, canvas));
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                owner.deviceSubscribers++;
            }
        }

        /**
         * Unsubscribes from the device attributes listener.
         *
         * @param callbackId Callback id that receives a success response.
         */
        @Override
        @JavascriptInterface
        public void unsubscribeDeviceAttributesListener(final String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        executeStandardCallback(JsonResponses.successJson(), callbackId);
                    }
                });
                // Only the count changes here. The volume listener registered by the first
                // subscribe stays registered until stopTracking or unsubscribeScrollDataListener
                // removes it.
                owner.deviceSubscribers--;
            }

        }

        /**
         * Gets the current volume and mute state from the device, as opposed to notified by subscription.
         *
         * @param callbackId Callback id that receives the device attributes or an error message.
         */
        @Override
        @JavascriptInterface
        public void getDeviceAttributes(final String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            Context context;
                            // Reads the music-stream volume fraction and the mute state directly,
                            // independent of any subscription. A VolumeException from the monitor
                            // becomes an error reply carrying its message.
                            try {
                                context = owner.getWebViewContext();
                                if (context != null) {
                                    float volume = VolumeMonitor.getVolumeFraction(context, AudioManager.STREAM_MUSIC);
                                    boolean muted = false;
                                    muted = AdUtils.isMuted(context);
                                    executeStandardCallback(JsonResponses.deviceAttributesJson(volume, muted), callbackId);
                                }
                            } catch (VolumeMonitor.VolumeException e) {
                                executeStandardCallback(JsonResponses.errorJson(e.getErrorMessage()), callbackId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Subscribe to callbacks from the ad view for changes in visibility state. Visibility tracking runs while
         * there are subscribers. Can be subscribed multiple times.
         *
         * @param callbackId Callback id that receives a success response.
         */
        @Override
        @JavascriptInterface
        public void subscribeVisibilityChangeListener(final String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdBridgeController owner = getOwner();
                        if (owner != null) {
                            WeakReference<AdView> adViewRef = owner.adViewRef;
                            // The success reply is queued before the current state, so the page
                            // sees its subscription confirmed and then receives one immediate
                            // visibility event without waiting for a change.
                            executeStandardCallback(JsonResponses.successJson(), callbackId);
                            if (adViewRef != null) {
                                AdView a = adViewRef.get();
                                if (a != null) {
                                    String sdv = JsonResponses.visibilityToJson(a.getLastVisibleState());
                                    executeVisibilityCallback(sdv);
                                }
                            }
                        }
                    }
                });

                // Runs on the bridge thread. Tracking is started on every subscribe that leaves
                // the count above zero, not only the first, so startVisibilityTracking may be
                // called again while tracking is already running.
                owner.visibilitySubscribers++;
                if (owner.visibilityCallback != null && owner.visibilitySubscribers > 0) {
                    owner.visibilityCallback.startVisibilityTracking();
                }
            }
        }

        /**
         * Unsubscribe from callbacks from the ad view for changes in visibility state. Visibility tracking stops
         * when no subscribers are left.
         *
         * @param callbackId Callback id that receives a success response.
         */
        @Override
        @JavascriptInterface
        public void unsubscribeVisibilityChangeListener(final String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        executeStandardCallback(JsonResponses.successJson(), callbackId);
                    }
                });
                owner.visibilitySubscribers--;
                // Tracking stops as soon as the count falls below one; for example, one subscribe
                // followed by one unsubscribe moves 1 to 0 and stops it.
                if (owner.visibilityCallback != null && owner.visibilitySubscribers < 1) {
                    owner.visibilityCallback.stopVisibilityTracking();
                }
            }
        }

        /**
         * Gets the user's approximate location.
         *
         * @param callbackId Callback id that receives the location or an error message.
         */
        @Override
        @JavascriptInterface
        public void userLocation(final String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final AdBridgeController owner = getOwner();
                        if (owner != null) {
                            String result;
                            // With useFixedLocation the configured string is returned as it is;
                            // otherwise JsonResponses builds the location from the web view
                            // context. A null result on either path becomes a "No location
                            // available." error.
                            if (owner.useFixedLocation) {
                                result = owner.fixedLocation;
                            } else {
                                result = JsonResponses.getLocationJson(owner.getWebViewContext(), null);
                            }
                            if (result != null) {
                                executeStandardCallback(result, callbackId);
                            } else {
                                executeStandardCallback(JsonResponses.errorJson("No location available."), callbackId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Launches the share activity with the given text.
         *
         * @param service 'text' or 'mail' or 'twitter' or 'facebook' or other.
         * @param text The text to share.
         * @param url The url to share.
         * @param imageUrl The url of the image.
         * @param callbackId Callback id that receives the result.
         */
        @Override
        @JavascriptInterface
        public void share(final String service, final String text, final String url, final String imageUrl, final String callbackId) {
            final AdBridgeController owner = getOwner();
            if (owner != null) {
                owner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final AdBridgeController owner = getOwner();
                        if (owner != null) {
                            // At least one of text, url and imageUrl must be non-empty.
                            if (TextUtils.isEmpty(text) && TextUtils.isEmpty(url) && TextUtils.isEmpty(imageUrl)) {
                                executeStandardCallback(JsonResponses.errorJson("No data to share."), callbackId);
                                return;
                            }

                            // An image is downloaded before sharing, and that needs the ad view's
                            // parent context for the progress dialog.
                            if (!TextUtils.isEmpty(imageUrl)) {
                                // Check the adView is attached to a window.
                                if (owner.getAdViewContext() == null) {
                                    executeStandardCallback(JsonResponses.errorJson("AdView is not attached to window."), callbackId);
                                    return;
                                }

                                Context context = owner.getWebViewContext();
                                if (context != null) {
                                    boolean showDialog = false;
                                    try {
                                        showDialog = VerveAdSDK.instance().handleStoragePermission(owner.getWebViewContext());
                                    } catch (Exception ex) {
                                        // Intentionally blank, if something goes wrong, we'll assume we don't need to give permission dialog.
                                    }

                                    // The permission detour is taken only when all three
                                    // conditions hold: the permission activity cannot be used, the
                                    // storage permission is missing, and the SDK asked for a
                                    // dialog. In every other case, including when
                                    // handleStoragePermission threw, the download starts at once.
                                    if (!AdUtils.canUsePermissionActivity() && !PermissionUtils.hasStoragePermission(context) && showDialog) {
                                        // If permission is needed we need to register the service and object to be selected
                                        // (considering the async delay in interacting with them)
                                        owner.registerPermissionReceiver();
                                        owner.permissionReceiver.setService(service);
                                        owner.permissionReceiver.setText(text);
                                        owner.permissionReceiver.setUrl(url);
                                        owner.permissionReceiver.setImageUrl(imageUrl);
                                        owner.permissionReceiver.setCallbackId(callbackId);
                                        // PermissionResultReceiver compares the request code
                                        // against 60003, so the two values must change together.
                                        PermissionUtils.requestPermission(context.getApplicationContext(), PermissionType.WRITE_STORAGE, 60003);
                                    } else {
                                        handleDownload(service, text, url, imageUrl, callbackId);
                                    }
                                }
                            } else {
                                // Without an image, the share goes out at once with a null image
                                // path.
                                runShareIntent(service, text, url, null, callbackId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Downloads the image and then shares it.
         *
         * @param service   The targeted service for sharing.
         * @param text      Text to include.
         * @param url       Url to include.
         * @param imageUrl  url to get image from
         * @param callbackId Js Callback Id
         */
        @Override
        public void handleDownload(final String service, final String text, final String url, final String imageUrl, final String callbackId) {
            AdBridgeController owner = getOwner();

            // Returns with no reply when the controller or its web view context is gone.
            if (owner == null || owner.getWebViewContext() == null) {
                return;
            }

            // The image is saved into the first app-specific external Downloads directory returned
            // by ContextCompat.getExternalFilesDirs.
            File d = ContextCompat.getExternalFilesDirs(owner.getWebViewContext(), Environment.DIRECTORY_DOWNLOADS)[0];

            // Both outcomes end in runShareIntent, which also closes the dialog. Success passes
            // the string it receives as the image path, and failure shares without an image.
            final ImageDownloadTask aug = new ImageDownloadTask(imageUrl, d, new ImageDownloadTask.DownloadListener() {
                @Override
                public void onSuccess(String data) {
                    runShareIntent(service, text, url, data, callbackId);
                }

                @Override
                public void onFailure(String val) {
                    // This means something went wrong.. we'll simply Share with Base Url
                    runShareIntent(service, text, url, null, callbackId);
                }

                @Override
                public void onProgress(DownloadProgress data) {
                    AdBridgeController owner = getOwner();
                    if (owner == null) {
                        return;
                    }

                    // Progress is applied only while the dialog is showing.
                    if (owner.progressDialog != null && owner.progressDialog.isShowing()) {
                        double downloaded = data.getDownloadedBytes();
                        double total = data.getTotalBytes();
                        // A negative value in either byte count means the size is unknown, so the
                        // bar switches to indeterminate.
                        if (downloaded < 0 || total < 0) {
                            // Indeterminate
                            owner.progressDialog.setIndeterminate(true);
                        } else {
                            // Determinate
                            int progress = (int) (((Math.min(downloaded, total)) / total) * 100);
                            // The percent is min(downloaded, total) / total × 100, truncated. For
                            // example, 512 of 2048 bytes gives 25, an overshoot of 3000 of 2048 is
                            // clamped to 100, and a total of 0 gives 0/0 = NaN, which the int cast
                            // turns into 0.
                            owner.progressDialog.setIndeterminate(false);
                            owner.progressDialog.setProgress(progress);
                            owner.progressDialog.setMax(100);
                        }
                    }
                }
            });

            // The dialog uses the ad view's parent context, and the task runs only when that
            // context exists, so a detached ad view starts no download and gets no reply.
            Context context = owner.getAdViewContext();
            if (context != null) {
                owner.progressDialog = PictureSaver.showProgress(context,
                        new PictureSaver.CancelCallback() {

                            @Override
                            public void onCancelled() {
                                // User cancelled the download.
                                aug.cancel(false);
                            }

                        },
                        "Preparing content. Please wait...",
                        "Cancel");
                // Shown before execute so that progress updates, which check isShowing, find it
                // visible.
                owner.progressDialog.show();
                aug.execute(new Void[0]);
            }
        }

        /**
         * Runs the share intent with the user's preferred service.
         * @param service The targeted service for sharing.
         * @param text Text to include.
         * @param url Optional.
         * @param imageSdFullPath Optional.
         * @param callbackId Calls a JS callback on return.
         */
        @Override
        public void runShareIntent(String service, String text, String url, String imageSdFullPath, String callbackId) {
            AdBridgeController owner = getOwner();
            if (owner != null) {
                // Any progress dialog is closed and dropped first, whichever path led here.
                if (owner.progressDialog != null && owner.progressDialog.isShowing()) {
                    owner.progressDialog.dismiss();
                }

                owner.progressDialog = null;
                Context context = owner.getWebViewContext();
                if (context != null) {
                    Intent intent;

                    // Service names match ignoring case, so "Mail" selects the email intent, and
                    // the facebook intent gets no text. A null service falls through to a generic
                    // share intent, while any other unknown name returns an error before anything
                    // is launched.
                    if ("text".equalsIgnoreCase(service)) {
                        intent = ShareIntentFactory.createSmsIntent(context, text, url, imageSdFullPath);
                    } else if ("mail".equalsIgnoreCase(service)) {
                        intent = ShareIntentFactory.createEmailIntent(context, text, url, imageSdFullPath);
                    } else if ("twitter".equalsIgnoreCase(service)) {
                        intent = ShareIntentFactory.createTwitterIntent(context, text, url, imageSdFullPath);
                    } else if ("facebook".equalsIgnoreCase(service)) {
                        intent = ShareIntentFactory.createFacebookIntent(context, url, imageSdFullPath);
                    } else if (service != null) {
                        executeStandardCallback(JsonResponses.errorJson("Service unknown."), callbackId);
                        return;
                    } else {
                        intent = ShareIntentFactory.createShareIntent(text, url, imageSdFullPath);
                    }

                    // A failure to launch, such as no activity able to handle the intent, becomes
                    // a "Service unavailable." reply.
                    try {
                        context.startActivity(intent);
                        executeStandardCallback(JsonResponses.successJson(), callbackId);
                    } catch (Exception e) {
                        executeStandardCallback(JsonResponses.errorJson("Service unavailable."), callbackId);
                    }
                }
            }
        }
    }

    /**
     * jsBridge is built last and wraps a JsBridgeImpl of this instance. The page can reach it only
     * after registerJavascriptInterface adds it to a web view.
     */
    public AdBridgeController(@NonNull AdView adView, @NonNull AdWebView webView, @NonNull String fixedLocation, boolean useFixedLocation) {
        this.adViewRef = new WeakReference<>(adView);
        this.webView = webView;
        this.fixedLocation = fixedLocation;
        this.useFixedLocation = useFixedLocation;

        visibilityCallback = new AdViewLooperListener(this);
        sensorMonitor = new VolumeMonitor();
        jsBridge = new ThrottledBridge(new JsBridgeImpl(this));
    }

    /**
     * Registers at most one receiver, and only on API 23 and higher, for the permission activity's
     * broadcast action. Both this method and unregisterPermissionReceiver use the
     * LocalBroadcastManager of the application context, so the pair match.
     */
    private void registerPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionReceiver == null) {
                permissionReceiver = new PermissionResultReceiver(this);
                LocalBroadcastManager.getInstance(getWebViewContext().getApplicationContext()).
                        registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
            }
        }
    }

    /**
     * Unregisters the permission receiver.
     */
    void unregisterPermissionReceiver() {
        // PermissionResultReceiver calls this after every broadcast it receives, whatever its
        // request code, so one share request gets one answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionReceiver != null) {
                LocalBroadcastManager.getInstance(getWebViewContext().getApplicationContext()).unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
        }
    }

    /**
     * Returns the context of the ad view's parent rather than of the ad view itself, casting the
     * parent to View. It returns null when the view is gone or has no parent.
     */
    private Context getAdViewContext() {
        Context con = null;
        if (adViewRef != null) {
            AdView a = adViewRef.get();
            if (a != null) {
                ViewParent p = a.getParent();
                if (p != null) {
                    con = ((View) p).getContext();
                }
            }
        }
        return con;
    }

    /**
     * Every context lookup for intents, prefs, permissions and the volume monitor goes through the
     * web view.
     */
    private Context getWebViewContext() {
        return webView.getContext();
    }

    /**
     * Cancels a showing share progress dialog and drops the reference, so a later runShareIntent
     * finds nothing to dismiss.
     */
    public void release() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        progressDialog = null;
    }

    /**
     * Unregisters the volume listener independently of the subscriber count.
     */
    public void stopTracking() {
        sensorMonitor.unregisterVolumeListener(getWebViewContext());
    }

    /**
     * Informs the javascript that the optional fitToBounds callback has occurred for the adView.
     *
     * @param ss Optional - a size object describing the suggested new size.
     */
    public void fitToBounds(@Nullable final Size ss) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The result of sizeToJson is inserted unquoted, as a JavaScript object literal,
                // into a call to a global fitToBounds function. When it returns null, the function
                // is called with no argument.
                String res = JsonResponses.sizeToJson(ss);
                if (!webView.isDestroyed()) {
                    if (res == null) {
                        webView.loadUrl("javascript:fitToBounds();");
                    } else {
                        webView.loadUrl(String.format("javascript:fitToBounds(%s);", res));
                    }
                }
            }
        });
    }

    /**
     * Reports a bounds request back to the page on the main thread. success is written as a bare
     * true or false, and the message, bounds JSON and callback id as escaped strings, where null
     * becomes the text 'null'. For example, (false, "AdView instance lost.", null, "cb1") loads
     * vrvsdk.executeRequestNewBoundsCallback(false, 'AdView instance lost.', 'null', 'cb1').
     */
    public void onResizeResult(final boolean success, @Nullable final String message, @Nullable final ResizeBounds ro, final String callbackId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean success2 = success;
                String message2 = message;
                String pr = null;
                // Bounds whose JSON cannot be produced turn the whole result into a failure, even
                // when success was true.
                if (ro != null) {
                    try {
                        pr = ro.getJson();
                    } catch (JSONException e) {
                        success2 = false;
                        message2 = "Could not parse available bounds.";
                    }
                }
                if (!webView.isDestroyed()) {
                    webView.loadUrl(String.format("javascript:vrvsdk.executeRequestNewBoundsCallback(%s, '%s', '%s', '%s');", success2,
                            escapeForJsString(message2), escapeForJsString(pr), escapeForJsString(callbackId)));
                }
            }
        });
    }

    /**
     * Stores the latest scroll data and passes it to the scroll listeners.
     */
    public void updateScrollState(Point posInWebView, Size ss, Size totalBodySize, Point boundsInScreen,
                                  Point boundsWindow, Size bodySize, boolean globalVisibleRect) {
        // Stored on the caller's thread and read later on the main thread by sendScrollDataEvent.
        // It is updated even while nobody is subscribed, so a request gets the newest snapshot.
        lastScrollData = JsonResponses.buildPositionJson(posInWebView, ss, totalBodySize, boundsInScreen, boundsWindow, bodySize, globalVisibleRect);
        // Goes through jsBridge, the wrapper, rather than calling JsBridgeImpl directly.
        jsBridge.onScrollDataEvent(lastScrollData);
    }

    /**
     * Informs the javascript that the adView's visibility has changed.
     *
     * @param b True if the adView is visible, false otherwise.
     */
    public void setVisible(final boolean b) {
        // Pushed regardless of the visibility subscriber count; the page-side listeners receive it
        // directly.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String sdv = JsonResponses.visibilityToJson(b);
                if (webView != null) {
                    if (!webView.isDestroyed()) {
                        webView.loadUrl(String.format("javascript:vrvsdk.executeVisibilityChangeListeners('%s');", escapeForJsString(sdv)));
                    }
                }
            }
        });
    }

    /**
     * @return The number of visibility change subscribers.
     */
    public long getVisibilitySubscriberCount() {
        return visibilitySubscribers;
    }

    @SuppressLint("AddJavascriptInterface")
    public void registerJavascriptInterface(AdWebView wv) {
        // The page sees the bridge as the global object inova_android_vrvsdk, and only methods
        // annotated with @JavascriptInterface can be called from it.
        wv.addJavascriptInterface(jsBridge, "inova_android_vrvsdk");
    }

    /**
     * Always posts, even when already on the main thread, so the Runnable runs after the current
     * message rather than inline. Each call creates a new Handler on the main looper.
     */
    private void runOnMainThread(Runnable run) {
        Handler manager = new Handler(Looper.getMainLooper());
        manager.post(run);
    }

    /**
     * Encodes a value for use inside a single-quoted JavaScript string literal of a javascript: url.
     */
    private static String escapeForJsString(String value) {
        // null becomes the four letters null, so inside the quotes the page receives the string
        // 'null' rather than a JavaScript null.
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>' || c == '&') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private List<ElementBounds> parseBounds(String json) throws JSONException {

        List<ElementBounds> items = new ArrayList<>();
        // Expects a JSON array of objects with numeric x, y, width and height. A missing key, a
        // non-numeric value or input that is not an array throws JSONException to the caller. For
        // example, [{"x":0,"y":10,"width":100,"height":50}] yields one zone at (0,10) sized
        // 100×50.
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject obj = arr.getJSONObject(i);
            items.add(new ElementBounds(new Point(obj.getInt("x"), obj.getInt("y")),
                    new Size(obj.getInt("width"), obj.getInt("height"))));
        }
        return items;
    }

    /**
     * Saves a notification to local storage, keeping only the stored notifications that are still due.
     *
     * @param message The message to display to user.
     * @param date The date to show the notification.
     */
    @WorkerThread
    private void saveNotification(String message, String date) {
        // The stored format is {"notifications":[{"notifText":…,"notifDate":…}, …]}, and past
        // entries are pruned on every save.
        JSONArray na = new JSONArray();
        PrefsStore prefs = VerveAdSDK.getSettingsStore(getWebViewContext());
        if (prefs != null) {
            // Nothing is read or written when the settings store is unavailable.
            AdIdSettings adIdSettings = prefs.getAdIdSettings(getWebViewContext());
            if (adIdSettings.hasAdNotifications()) {
                String not = adIdSettings.getAdNotifications();
                try {
                    Date now = new Date();
                    JSONObject nots = new JSONObject(not);
                    JSONArray ns = nots.getJSONArray("notifications");
                    for (int i = 0; i < ns.length(); ++i) {
                        JSONObject notification = ns.getJSONObject(i);
                        Date nr = AdUtils.parseDate(notification.getString("notifDate"));
                        // Only entries whose date parses and lies strictly after now are kept. For
                        // example, with stored dates of yesterday and tomorrow, only tomorrow's
                        // survives, and adding the new entry makes two.
                        if (nr != null && nr.getTime() > now.getTime()) {
                            na.put(notification);
                        }
                    }
                } catch (Exception e) {
                    // If there was some issue parsing the string, we'll overwrite existing settings.
                }
            }

            // If reading failed partway, the entries kept so far are still written. The new entry
            // is appended without a date check, because scheduleLocalNotification parsed its date
            // before posting the save.
            try {
                JSONObject no = new JSONObject();
                no.put("notifText", message);
                no.put("notifDate", date);
                na.put(no);
                JSONObject nots = new JSONObject();
                nots.put("notifications", na);
                // The whole list replaces the stored value in a single edit.
                adIdSettings.edit(getWebViewContext()).setAdNotifications(nots.toString()).save();
            } catch (JSONException e) {
                // If there was an error, give up and do nothing.
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Holds the share arguments while a permission result is awaited
    // ---------------------------------------------------------------------------------------------
    abstract class ShareRequest extends UrlResultReceiver {
        /**
         * share fills these fields before requesting the permission, and the receiver reads them
         * back in onReceive to download and share or to share without the image.
         */
        protected String service;
        protected String text;
        protected String imageUrl;
        protected String callbackId;

        public void setService(String service) {
            this.service = service;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setCallbackId(String callbackId) {
            this.callbackId = callbackId;
        }
    }
}
