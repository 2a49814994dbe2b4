/*
 * A WebView that can be built only from an Activity, on a VideoFactory video context, and that
 * accepts only the package's own chrome client and approved view clients. Host-activity lifecycle
 * calls are forwarded to an inline video handler. pause and resume drive WebView.onPause/onResume
 * and a paused flag, and pause is skipped while fullscreen video shows. During fullscreen,
 * window-service lookups are answered from the fullscreen activity, held weakly. destroy tears
 * down the chrome client first, then marks the view destroyed and drops the activity reference.
 */
package com.garrotor.advert.internal.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.moat.analytics.mobile.MoatFactory;
import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.webview.BaseWebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * This customized WebView is capable of doing video inline within the content,
 * as well as fullscreen.
 *
 */
@SuppressLint("NewApi")
@SuppressWarnings("JavadocReference")
public class VideoWebView extends WebView
{

    protected Activity activity;
    private VideoHandler videoHandler;
    private VideoWebChromeClient videoWebChromeClient;

    /**
     * Starts empty, so get() returns null until a fullscreen activity registers itself.
     */
    private WeakReference<Context> fullscreenActivityContext = new WeakReference<Context>(null);

    /**
     * resume acts only while this is true, so it does nothing unless pause or pauseNow ran first.
     */
    private boolean paused = false;
    private boolean destroyed = false;

    /**
     * Construct an instance of VideoWebView, in such a manner that we know the surrounding
     * web context. Uses the default style.
     *
     * @param activity The activity that will contain the web view.
     */
    public VideoWebView(Activity activity) {
        // The WebView runs on the application context wrapped by VideoFactory, not on the
        // activity. The activity is kept separately and can be swapped with setActivityContext.
        super(VideoFactory.createVideoContext(((Context)activity).getApplicationContext()));
        this.activity = activity;
        initVideoHandler((Activity)activity);
        configureWebViewSettings();
    }

    protected VideoWebView(Context context, AttributeSet attr) {
        super(context, attr);
        // Both inflation constructors throw right after super, so the view can't be built from a
        // layout.
        throw new IllegalStateException("dont use this constructor");
    }

    protected VideoWebView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        throw new IllegalStateException("dont use this constructor");
    }

    private void initVideoHandler(Activity activity){
        Context tempContext = getContext();
        // Links the wrapping video context back to this view. This is skipped if the factory
        // returned some other context type.
        if(tempContext instanceof VideoContext) {
            ((VideoContext) getContext()).setVideoWebView(this);
        }

        videoHandler = VideoFactory.createInlineHandler(getAppContext(), this);
        // Password saving is switched off only up to JELLY_BEAN_MR2.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getSettings().setSavePassword(false);
        }
    }

    private void trackWithMoat() {

        ConfigSet configuration = new ConfigLoader().getCachedConfig(activity);
        // Tracking defaults to on when no cached config exists, so only a loaded config can turn
        // it off.
        boolean moatEnable = true;
        if(configuration != null) {
            moatEnable = configuration.getMoatConfig().isMoat();
        }
        if(moatEnable) {
            boolean tracking = MoatFactory.create(activity).createWebDisplayTracker(this).track();
            if (tracking) {
                Logger.logDebug("MOAT TRACKING");
            } else {
                Logger.logDebug("MOAT NOT TRACKING");
            }
        }
    }

    public void setActivityContext(Activity activity) {
        this.activity = activity;
    }

    public Context getActivityContext() {
        return activity;
    }

    public Context getOriginalContext() {
        return activity;
    }

    /**
     * Returns the application context.
     *
     * @return application context
     */
    public Context getAppContext() {
        return activity.getApplicationContext();
    }

    public void setFullscreenActivityContext(Context fullscreenActivityContext) {
        this.fullscreenActivityContext = new WeakReference<Context>(fullscreenActivityContext);
    }

    public void onActivityResume() {
        videoHandler.onResume();
    }

    public void onActivityPause() {
        // Reads the finishing state and the changing configurations from the held activity, so the
        // activity must still be set.
        onActivityPause(false, activity.isFinishing(), activity.getChangingConfigurations());
    }

    public void onActivityPause(boolean isRetaining) {
        onActivityPause(isRetaining, activity.isFinishing(), activity.getChangingConfigurations());
    }

    public void onActivityPause(boolean isFinishing, int changingConfiguration) {
        onActivityPause(false, isFinishing, changingConfiguration);
    }

    public void onActivityPause(boolean isRetaining, boolean isFinishing, int changingConfiguration) {
        videoHandler.onPause(isRetaining, isFinishing, changingConfiguration);
    }

    public void onActivityDestroy() {
        videoHandler.onDestroy();
    }

    /**
     * Retrieves system services that might be needed to draw inline or
     * fullscreen video.
     *
     * @param serviceName name of system service
     *
     * @return instance of system service
     */
    public Object onActivityGetSystemService(String serviceName) {
        // Audio requests are served from the application context whenever an activity is held, in
        // or out of fullscreen.
        if(serviceName.equals(Context.AUDIO_SERVICE) && activity != null) {
            return activity.getApplicationContext().getSystemService(serviceName);
        }

        // Only the window service is redirected, and only while the chrome client reports
        // fullscreen and the weakly held activity still exists. Every other request returns null.
        if(videoWebChromeClient != null && videoWebChromeClient.isInFullscreenVideoMode()) {
            Context fullscreenContext = fullscreenActivityContext.get();
            if(fullscreenContext != null && serviceName.equals(Context.WINDOW_SERVICE)) {
                return fullscreenContext.getSystemService(serviceName);
            }
        }

        return null;
    }

    @SuppressLint("Override")
    @Override
    public void setWebViewClient(WebViewClient client)
    {
        // A client passes if its package name contains "moat" or it extends BaseWebViewClient;
        // anything else throws. Only BaseWebViewClient instances go through prepareWebViewClient.
        if(client.getClass().getPackage().getName().contains("moat") == false
                && !(client instanceof BaseWebViewClient)) {
            throw new IllegalStateException("client is not instance of VideoWebViewClient");
        }

        if(client instanceof BaseWebViewClient) {
            prepareWebViewClient(client);
        }
        super.setWebViewClient(client);
    }

    /**
     * Empty hook that subclasses can override to set up a BaseWebViewClient before it is
     * installed.
     */
    protected void prepareWebViewClient(WebViewClient client) { }

    @SuppressLint("Override")
    @Override
    public void setWebChromeClient(WebChromeClient client)
    {
        // The typed reference is kept so pause, destroy and the system-service lookup can ask
        // about fullscreen state.
        if(!(client instanceof VideoWebChromeClient)){
            throw new IllegalStateException("client is not instance of VideoWebChromeClient");
        }
        videoWebChromeClient = (VideoWebChromeClient) client;
        super.setWebChromeClient(client);
    }

    /**
     * Resume this web view onActivityResume.
     */
    public void resume()
    {
        // onResume/onPause calls were not available before API 11, so we have to do the pausing
        // manually.
        if (!paused)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            onResume();
        }
        else
        {
            // The method is looked up by reflection and any failure is ignored, and paused is
            // still cleared afterwards.
            try
            {
                Method m = WebView.class.getMethod("onResume");
                m.invoke(this);
            }
            catch (Exception e)
            {
            }
        }

        paused = false;
    }

    /**
     * Pause the inline video, if there is any active.
     */
    public void pause()
    {
        // During fullscreen video, pausing is refused so playback continues; pauseNow skips this
        // check.
        if(videoWebChromeClient != null && videoWebChromeClient.isInFullscreenVideoMode()){
            Logger.logDebug("Pausing video web view " + this.hashCode() + " - CANCELED!!!");
        } else {
            pauseNow();
        }
    }

    public void pauseNow() {
        // onResume/onPause calls were not available before API 11, so we have to do the pausing
        // manually.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            onPause();
        }
        else
        {
            try
            {
                Method m = WebView.class.getMethod("onPause");
                m.invoke(this);
            }
            catch (Exception e)
            {
            }
        }

        paused = true;
    }

    @Override
    public void destroy() {
        if(videoWebChromeClient != null) {
            // The chrome client is destroyed and forgotten before the WebView itself, so later
            // pause calls see no fullscreen state.
            videoWebChromeClient.destroy();
            videoWebChromeClient = null;
        }
        super.destroy();
        destroyed = true;
        // The destroyed flag lets VideoWebViewDestroyTask skip a second teardown.
        activity = null;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @SuppressLint("NewApi")
    private void configureWebViewSettings(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // From API 21, whole-document drawing is enabled process-wide through the static call.
            // The mixed-content mode is also set and third-party cookies are accepted for this
            // view.
            VideoWebView.enableSlowWholeDocumentDraw();
            getSettings().setMixedContentMode(0);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl)
    {
        // Tracking starts on every load through this method, before the content is handed to the
        // WebView.
        trackWithMoat();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }
}
