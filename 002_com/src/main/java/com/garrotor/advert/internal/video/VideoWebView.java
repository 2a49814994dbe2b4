/*
 * WebView for ad content that tracks its host activity and whether it is paused or destroyed.
 * Built only from an Activity, it runs on a wrapped application context and registers itself as
 * fullscreen host on that wrapper. It creates a PlaybackHandler that receives activity resume,
 * pause and destroy events. Only BaseWebViewClient and VideoChromeClient clients are accepted, and
 * the chrome client's fullscreen state stops pausing and changes which system services are
 * returned.
 */
package com.garrotor.advert.internal.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.webview.BaseWebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class VideoWebView extends WebView implements ActivityHost {
    /**
     * Starts empty and is filled only by setContext; resolveSystemService reads it for the window
     * service while fullscreen.
     */
    private WeakReference<Context> contextRef = new WeakReference<Context>(null);
    /**
     * Set by the constructor and setActivity and nulled by destroy, so the activity-based methods
     * must not be called after destroy.
     */
    protected Activity activity;
    private PlaybackHandler helper;

    private VideoChromeClient chromeClient;
    private boolean paused = false;
    private boolean destroyed = false;

    public VideoWebView(Activity hostActivity) {
        // The superclass gets a wrapper around the application context rather than the activity
        // itself.
        super(VideoComponentFactory.createContextWrapper(hostActivity.getApplicationContext()));
        activity = hostActivity;
        setupWebView(hostActivity);
        configureWebSettings();
    }

    /**
     * Both layout constructors always throw, so the view can be built only in code from an
     * Activity.
     */
    protected VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new IllegalStateException("dont use this constructor");
    }

    protected VideoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        throw new IllegalStateException("dont use this constructor");
    }

    private void setupWebView(Activity hostActivity) {
        Context context = getContext();
        // Only a VideoContextWrapper context is given this view as its fullscreen host.
        if (context instanceof VideoContextWrapper) {
            ((VideoContextWrapper) context).setFullscreenHost(this);
        }

        helper = VideoComponentFactory.createController(getApplicationContext(), this);
        // Password saving is switched off only on API levels up to JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getSettings().setSavePassword(false);
        }
    }

    public void setActivity(Activity newActivity) {
        activity = newActivity;
    }

    public Context getActivity() {
        return activity;
    }

    public Context getOwnerContext() {
        return activity;
    }

    @Override
    public Context getActivityContext() {
        return activity;
    }

    @Override
    public Context getOriginalContext() {
        return getOwnerContext();
    }

    @Override
    public Object getSystemService(String name) {
        // Every name that resolveSystemService does not handle gives null.
        return resolveSystemService(name);
    }

    @Override
    public void pauseAd() {
        pauseIfNotPlayingVideo();
    }

    @Override
    public void resumeAd() {
        resumeWebView();
    }

    public Context getApplicationContext() {
        return activity.getApplicationContext();
    }
    
    public void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public void onActivityResume() {
        helper.resume();
    }

    public void onActivityPause() {
        // Always reports pausing as false, while onActivityStateChanged passes the caller's flag;
        // both read the finishing state and configuration changes from the activity.
        dispatchHostState(false, activity.isFinishing(), activity.getChangingConfigurations());
    }

    public void onActivityStateChanged(boolean pausing) {
        dispatchHostState(pausing, activity.isFinishing(), activity.getChangingConfigurations());
    }

    public void onHostStateChanged(boolean finishing, int configChanges) {
        dispatchHostState(false, finishing, configChanges);
    }

    /**
     * Every pause path ends here, handing the three values to the PlaybackHandler.
     */
    public void dispatchHostState(boolean pausing, boolean finishing, int configChanges) {
        helper.pause(pausing, finishing, configChanges);
    }

    public void onHostDestroy() {
        helper.release();
    }

    /**
     * For example, AUDIO_SERVICE with an activity set comes from the application context, and
     * "window" comes from the stored context only while the chrome client is fullscreen and that
     * context is still reachable; anything else returns null.
     */
    public Object resolveSystemService(String name) {
        if (name.equals(Context.AUDIO_SERVICE) && activity != null) {
            return activity.getApplicationContext().getSystemService(name);
        }

        if (chromeClient != null && chromeClient.isFullscreen()) {
            // while fullscreen, serve the window service from the stored context
            Context context = contextRef.get();
            if (context != null && name.equals("window")) {
                return context.getSystemService(name);
            }
        }

        return null;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Clients other than BaseWebViewClient are refused with an exception, and accepted ones
        // are passed on before onWebViewClientSet is called.
        if (!(client instanceof BaseWebViewClient)) {
            throw new IllegalStateException("client is not instance of VideoWebViewClient");
        }
        super.setWebViewClient(client);
        onWebViewClientSet(client);
    }

    protected void onWebViewClientSet(WebViewClient client) {
        // intentional no-op -- override in sub-classes
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (!(client instanceof VideoChromeClient)) {
            throw new IllegalStateException("client is not instance of VideoWebChromeClient");
        }
        // The client is kept so its fullscreen state can guide pausing and service lookup.
        chromeClient = (VideoChromeClient) client;
        super.setWebChromeClient(client);
    }

    @SuppressLint("NewApi")
    public void resumeWebView() {
        // The paused flag makes resume a no-op unless pauseWebView ran first.
        if (!paused) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            onResume();
        }
        else {
            // onResume is not public before honeycomb, so call it reflectively
            try {
                // Reflection failures are swallowed, but paused is still cleared.
                Method onResumeMethod = WebView.class.getMethod("onResume");
                onResumeMethod.invoke(this);
            }
            catch(Exception ex) {
            }
        }
        paused = false;
    }

    public void pauseIfNotPlayingVideo() {
        // A cancelled pause leaves the paused flag unchanged, so a later resume also does nothing.
        if (chromeClient != null && chromeClient.isFullscreen()) {
            // don't pause while fullscreen video is showing
            AdLog.debug("Pausing video web view " + this.hashCode() + " - CANCELED!!!");
            return;
        }

        pauseWebView();
    }

    @SuppressLint("NewApi")
    public void pauseWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            onPause();
        }
        else {
            // onPause is not public before honeycomb, so call it reflectively
            try {
                Method onPauseMethod = WebView.class.getMethod("onPause");
                onPauseMethod.invoke(this);
            }
            catch(Exception ex) {
            }
        }
        // paused is set even when the reflective call fails.
        paused = true;
    }

    @Override
    public void destroy() {
        // The chrome client is released before the superclass destroy, and the activity reference
        // is dropped after it.
        if (chromeClient != null) {
            chromeClient.release();
            chromeClient = null;
        }
        super.destroy();
        destroyed = true;
        activity = null;
    }

    public boolean isPaused() {
        return paused;
    }
    
    public boolean isDestroyed() {
        return destroyed;
    }

    @SuppressLint("NewApi")
    private void configureWebSettings() {
        // From LOLLIPOP on, this turns on the process-wide whole-document drawing, allows mixed
        // content and accepts third-party cookies for this view; earlier levels keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }
}
