package com.garrotor.advert.internal.webview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.internal.video.ActivityHost;
import com.garrotor.advert.internal.web.AvidBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The web view under every ad web view: keeps the activity it shows in, routes its client through
 * attachClient, follows the host's pause/resume and knows when it is destroyed.
 */
public class BaseWebView extends WebView implements ActivityHost {

    private WeakReference<Activity> activityRef;
    private WeakReference<AvidBridge.Listener> avidListenerRef = new WeakReference<>(null);
    private final List<WeakReference<View>> friendlyViews = new ArrayList<>();
    private boolean sampleKeyword = false;
    private boolean expandedMode = false;
    private boolean resizedMode = false;
    private boolean paused = false;
    private boolean destroyed = false;

    public BaseWebView(Activity activityContext) {
        super(activityContext);
        activityRef = new WeakReference<>(activityContext);
    }

    /**
     * @return the activity the ad is shown in, which may differ from the one that built the view
     * (interstitial and splash activities take it over)
     */
    @Override
    public Context getActivityContext() {
        Activity activity = activityRef.get();
        return activity != null ? activity : getContext();
    }

    public void setActivityContext(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * The fullscreen video activity hands out the system services of the ad's activity.
     */
    @Override
    public Context getOriginalContext() {
        return getActivityContext();
    }

    /**
     * Audio comes from the application, so a video's audio focus does not hold the activity.
     */
    @Override
    public Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getContext().getApplicationContext().getSystemService(name);
        }
        return null;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        attachClient(client);
    }

    /**
     * Installs the client; subclasses hook in here.
     */
    protected void attachClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    public void setAvidListener(AvidBridge.Listener listener) {
        avidListenerRef = new WeakReference<>(listener);
    }

    /**
     * An ad for the sample keyword is a test ad and is not measured.
     */
    public void setIsSampleKeyword(boolean sampleKeyword) {
        this.sampleKeyword = sampleKeyword;
    }

    public void enableExpandedMode() {
        expandedMode = true;
    }

    public void enableResizedMode() {
        resizedMode = true;
    }

    /**
     * Measurement runs while a host listener is set, the ad is not a test ad and the view lives.
     * No measurement library is part of this build: the mode and the friendly views are only kept
     * for it.
     */
    public boolean isTrackingActive() {
        return avidListenerRef.get() != null && !sampleKeyword && !destroyed;
    }

    public void addFriendlyView(View view) {
        friendlyViews.add(new WeakReference<>(view));
    }

    /**
     * Pauses timers, scripts and media of the page while the host is paused.
     */
    @Override
    public void pauseAd() {
        if (!paused && !destroyed) {
            onPause();
            paused = true;
        }
    }

    @Override
    public void resumeAd() {
        if (paused && !destroyed) {
            onResume();
            paused = false;
        }
    }

    /**
     * Removes the view from its parent and destroys it.
     */
    public void release() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        friendlyViews.clear();
        destroy();
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
