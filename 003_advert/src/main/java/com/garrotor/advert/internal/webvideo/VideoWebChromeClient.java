/*
 * Chrome client for an ad web view that supports HTML5 fullscreen video and controls what a page
 * may do. Fullscreen show and hide go to a provider chosen by API level in the constructor; the
 * client then records the mode and notifies its registered VideoFullscreenListener objects.
 * FullscreenVideoActivity uses the protected add, remove and pause methods to host the video.
 * Popup windows are redirected into the originating view, JavaScript dialogs are cancelled when
 * there is no activity to show them, and console errors are reported and logged.
 */
package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.JsExceptionReportTask;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.MraidWebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This class serves to support HTML5 video within WebViews.
 * It's implemented as a subclass of {@link android.webkit.WebChromeClient}
 * </p>
 */
public class VideoWebChromeClient extends WebChromeClient {
    /**
     * Client for a popup web view. The first URL the popup tries to load goes to the originating
     * view, which may handle it through its MraidWebViewClient or else loads it itself, and the
     * popup is then destroyed.
     */
    private static class NewWindowInterceptClient extends WebViewClient {
        private WebView window;

        public NewWindowInterceptClient(WebView window) {
            this.window = window;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logDebug("intercept opening new window for " + url);
            boolean loaded = false;
            if(window instanceof AdWebView) {
                WebViewClient webViewClient = ((AdWebView) window).getWebViewClient();
                if(webViewClient != null && webViewClient instanceof MraidWebViewClient) {
                    loaded = ((MraidWebViewClient) webViewClient).shouldHandlePage(window, url);
                }
            }

            // Falls back to a plain load in the originating view when it has no MraidWebViewClient
            // or that client did not take the URL.
            if(!loaded) {
                window.loadUrl(url);
            }
            // Dropped after the first URL so this client no longer refers to the originating view.
            window = null;
            view.destroy();
            return true;
        }
    }

    private VideoWebView webView;
    private VideoWebChromeClientProvider fullscreenProvider;

    /**
     * Changed only by setFullscreenMode, after the provider has handled a show or a hide.
     */
    private boolean inFullscreen = false;

    protected MediaPlayer.OnCompletionListener completionListener;
    protected View loadingProgressView;
    /**
     * Listeners are notified in registration order, and registering the same listener twice is
     * refused.
     */
    private List<VideoFullscreenListener> fullscreenListeners = new ArrayList<VideoFullscreenListener>();

    /**
     * <p>Construct a new instance of VideoWebChromeClient</p>
     *
     * @param webView The VideoWebView to be used for fullscreen video playback
     */
    public VideoWebChromeClient(VideoWebView webView) {
        this.webView = webView;
        // The provider is chosen once here, so its behaviour follows the device's API level for
        // the client's whole life.
        fullscreenProvider = VideoFactory.createChromeClientProvider(this);
    }

    @Override
    public boolean onCreateWindow(WebView domWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The popup view uses the application context and is never shown; it exists only to catch
        // the first navigation.
        WebView newWindow = new WebView(domWebView.getContext().getApplicationContext());
        newWindow.setWebViewClient(new NewWindowInterceptClient(domWebView));
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWindow);
        // The transport message must be sent for WebView to adopt the new window; returning true
        // reports that a window was created.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
    	// Error reports have the form cause and description. For "Uncaught TypeError: x is
    	// undefined" the regex takes the word ending in error, TypeError, and the text after the
    	// first colon, giving "e=TypeError&o=x is undefined". Without a colon, indexOf gives -1,
    	// so the description is the whole message.
    	if(cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
    		String report = cm.message();
    		if(cm.message().matches(".*[eE]rror.*")) {
    			String cause = report.replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1").trim();
    			String description = report.substring(report.indexOf(":")+1).trim();
    			report = "e=" + cause + "&o=" + description;
    		} else {
    			String cause = cm.message().trim();
    			String description = "";
    			report = "e=" + cause + "&o=" + description;
    		}
    		report = report + " Line Number " +cm.lineNumber()+ " of " + cm.sourceId();
    		new JsExceptionReportTask(report).execute();
    	}
    	String msg = cm.message() + "  --> level: " + cm.messageLevel().name()
                + " -- From line " + cm.lineNumber()
                + " of " + cm.sourceId();
        // ERROR is logged as an error and LOG, DEBUG, TIP and WARNING as warnings; returning true
        // marks the message as handled.
        switch (cm.messageLevel()) {
            case ERROR:
                Logger.logError("ChromeClient", msg);
                break;
            case LOG:
            case DEBUG:
            case TIP:
            case WARNING:
                Logger.logWarning("ChromeClient", msg);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
    }

    /**
     * Dialogs need an activity window. For any other context the result is cancelled, so the
     * page's script sees a dismissed dialog instead of waiting, and true tells the caller the
     * request is settled.
     */
    private boolean cancelJsDialog(Context context, JsResult result) {
        if(!(context instanceof Activity)) {
            result.cancel();
            return true;
        }
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if(cancelJsDialog(view.getContext(), result)) {
            Logger.logWarning("Cannot create alert dialog with message: \"" + message + "\"");
            return true;
        }

        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if(cancelJsDialog(view.getContext(), result)) {
            Logger.logWarning("Cannot create confirm dialog with message: \"" + message + "\"");
            return true;
        }

        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if(cancelJsDialog(view.getContext(), result)) {
            Logger.logWarning("Cannot create prompt dialog with message: \"" + message + "\"");
            return true;
        }

        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return completionListener;
    }

    public boolean isInFullscreenVideoMode() {
        return inFullscreen;
    }

    protected VideoWebView getAttachedWebView() {
        return webView;
    }

    /**
     * Returns the View to be displayed while the video is loading (optional).
     * Standard implementation returns an indeterminate ProgressBar.
     * Override to return a custom View.
     *
     * @return View
     */
    public View getVideoLoadingProgressView() {
        // Each call builds a new bar and replaces loadingProgressView, so
        // destroyVideoLoadingProgressView removes only the latest one.
        ProgressBar progressBar = new ProgressBar(webView.getContext());
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingProgressView = progressBar;
        return progressBar;
    }

    /**
     * Requires an earlier getVideoLoadingProgressView call, because loadingProgressView must be
     * non-null here. The view is also detached from its parent and the field cleared.
     */
    public void destroyVideoLoadingProgressView() {
        loadingProgressView.setVisibility(View.GONE);
        ViewParent parent = loadingProgressView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(loadingProgressView);
        }

        loadingProgressView = null;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads take the same path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The base call runs first, then the provider takes the view, and only after that are
        // listeners told fullscreen opened.
        super.onShowCustomView(view, callback);
        fullscreenProvider.onShowCustomView(view, callback);
        setFullscreenMode(true);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // The provider tears down before the mode flips to false; listeners then get
        // onFullscreenClosed, which makes FullscreenVideoActivity finish.
        fullscreenProvider.onHideCustomView();
        setFullscreenMode(false);
    }

    /**
     * Notifies even when the mode has not changed, so a second hide sends onFullscreenClosed
     * again.
     */
    private void setFullscreenMode(boolean fullscreen) {
        this.inFullscreen = fullscreen;

        notifyFullscreenListeners();
    }

    /**
     * Leaves the provider and the listener list intact; getWebView returns null afterwards.
     */
    public void destroy() {
        this.webView = null;
        this.completionListener = null;
    }

    public VideoWebView getWebView() {
        return webView;
    }

    public void registerFullscreenListener(VideoFullscreenListener listener) {
        if(fullscreenListeners.contains(listener)) {
            return;
        }

        fullscreenListeners.add(listener);
        Logger.logDebug("Video fullscreen listener registered");
    }

    public void unregisterFullscreenListener(VideoFullscreenListener listener) {
        // remove returns false for a listener that was never registered, so nothing is logged in
        // that case.
        if(fullscreenListeners.remove(listener)) {
            Logger.logDebug("Video fullscreen listener unregistered");
        }
    }

    private void notifyFullscreenListeners() {
        Logger.logDebug("Video fullscreen - notifying " + fullscreenListeners.size() + " listeners.");

        // With no listeners, only the debug count is logged.
        if(fullscreenListeners.size() == 0) {
            return;
        }

        final List<VideoFullscreenListener> listeners = fullscreenListeners;

        for(VideoFullscreenListener listener : listeners) {
            if(inFullscreen) {
                listener.onFullscreenOpened();
            } else {
                listener.onFullscreenClosed();
            }
        }
    }

    /**
     * A false result tells FullscreenVideoActivity that no view could be handed over, and it then
     * finishes.
     */
    protected boolean addFullscreenVideoView(FullscreenVideoActivity activity) {
        return fullscreenProvider.addFullscreenVideoView(activity);
    }

    protected void removeFullscreenVideo() {
        fullscreenProvider.removeFullscreenVideoView();
    }

    protected void pauseFullscreenVideo() {
        fullscreenProvider.pauseFullscreenVideoView();
    }

    /**
     * For VideoWebChromeClient11_15 this does nothing.
     */
    protected void showMediaControls() {
        fullscreenProvider.showFullscreenMediaControls();
    }
}
