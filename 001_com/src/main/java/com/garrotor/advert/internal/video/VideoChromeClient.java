package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.garrotor.advert.config.CreativeErrorConfig;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.HttpGetTask;
import com.garrotor.advert.internal.MraidWebViewClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * WebChromeClient that handles fullscreen video, popup windows and the reporting of
 * JavaScript errors.
 *
 * Registered FullscreenListeners are informed when the video enters or leaves fullscreen.
 */
public class VideoChromeClient extends WebChromeClient {
    /**
     * Temporary popup client: holds the originating view strongly until its first URL, the popup
     * view itself only weakly.
     */
    private static class RedirectWebViewClient extends WebViewClient
    {
      private WebView webView;
      private WeakReference<WebView> webViewRef;

      public RedirectWebViewClient(WebView originView, WebView targetView)
      {
        this.webView = originView;
        this.webViewRef = new WeakReference<>(targetView);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        handleRedirect(view, url);
        // Always true: the popup view never loads a URL itself.
        return true;
      }

      @Override
      @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
        // url stays null when the request carries none.
        String url = null;
        if (request != null && request.getUrl() != null) {
          url = request.getUrl().toString();
        }
        handleRedirect(view, url);
        return true;
      }

      private void handleRedirect(WebView view, String url) {
        boolean handled = false;
        // An AdWebView with an MRAID client gets the first chance; otherwise the originating view
        // loads the URL.
        if (webView != null && webView instanceof AdWebView) {
          WebViewClient webViewClient = ((AdWebView)webView).getVerveWebViewClient();

          if (webViewClient != null && webViewClient instanceof MraidWebViewClient) {
            handled = ((MraidWebViewClient)webViewClient).shouldHandlePage(webView, url);
          }
        }

        if (!handled) {
          webView.loadUrl(url);
        }

        // Drops the origin and destroys the popup, so it passes on one URL only.
        webView = null;
        view.destroy();
      }

      @RequiresApi(api = Build.VERSION_CODES.O)
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Only the popup view is removed and destroyed here; true marks the crash as handled,
        // false leaves it to the system.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          WebView childView = null;
          if(webViewRef != null && webViewRef.get() != null) {
            childView = webViewRef.get();
          }

          if(childView != null) {

            ViewParent parent = childView.getParent();
            if(parent instanceof ViewGroup) {
              ((ViewGroup)parent).removeView(childView);
              childView.destroy();
              // Cleared so a later call returns false.
              webViewRef = null;
              return true;
            }
          }
          return false;
        }
        else {
          return false;
        }
      }
    }

  private final VideoState bridge;
  protected View loadingView;

  protected MediaPlayer.OnCompletionListener completionListener;
  private boolean fullscreen = false;

  private ActivityHost contentHost;
  private final List<FullscreenListener> listeners = new ArrayList<>();

  private boolean reportErrors;
  private String mraidScript;
  private ErrorReporter logger;

  public VideoChromeClient(ActivityHost host) {
    this.contentHost = host;

    // Read once per client: errors are reported only when tracking is enabled and the URL survives
    // validation and the privacy parameter.
    CreativeErrorConfig config = ConfigStore.getInstance().getTrackingConfig();
    if (config.isEnabled()) {
      this.mraidScript = AdUtils.appendPrivacyParam(host.getContext(), AdUtils.validUrlOrNull(config.getEndpoint()));
      this.reportErrors = !AdUtils.isBlank(mraidScript);
    }

    // Created last because the state object receives this client.
    this.bridge = ControllerFactory.createVideoState(this);
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    // The new window is a temporary WebView which hands its first URL back to the
    // originating view and then destroys itself.
    WebView tempWebView = new WebView(view.getContext().getApplicationContext());
    // Built on the application context so the popup does not hold the Activity.
    tempWebView.setWebViewClient(new RedirectWebViewClient(view, tempWebView));

    // resultMsg.obj must be the WebViewTransport; sending the message hands the popup to the page
    // that asked for it.
    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
    transport.setWebView(tempWebView);
    resultMsg.sendToTarget();
    return true;
  }

  /**
   * Reports JavaScript errors, other than a missing mraid object, to the configured error URL
   */
  @Override
  public boolean onConsoleMessage(ConsoleMessage cm)
  {
    // Every path returns true, marking the console message as handled.
    if(!reportErrors) {
      return true;
    }

    if(cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
      String msg = cm.message();
      // Missing-mraid errors are skipped, compared case-insensitively.
      if(!msg.toLowerCase(Locale.US).contains("mraid is not defined")) {

      String errorString = null;
      // E.g. "Uncaught TypeError: x is undefined" gives "e=TypeError&o=x is undefined". Without a
      // ':' the whole message becomes o.
      if(cm.message().matches(".*[eE]rror.*")) {
        String errorType = msg.replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1").trim();
        String errorMessage = msg.substring(msg.indexOf(':') + 1).trim();
        errorString = "e=" + errorType + "&o=" + errorMessage;
        }
        else {
          // With no "error"/"Error" in it, the whole trimmed message is e and o is empty.
          msg = cm.message().trim();
          errorString = "e=" + msg + "&o=";
        }

        // E.g. appends " Line Number 12 of " plus the source id.
        errorString += " Line Number " + Integer.toString(cm.lineNumber()) + " of " + cm.sourceId();
        // Created on the first reportable error and kept until release().
        if(logger == null) {
          logger = new ErrorReporter(mraidScript);
        }

        // Nothing is sent after release() (host null) or while offline.
        if(contentHost != null && AdUtils.isNetworkConnected(contentHost.getContext())) {
          // Report the message to the configured error URL
          logger.fetch(errorString);
        }
      }
    }

    String message = cm.message() + "  --> level: " + cm.messageLevel().name();
    message += " -- From line " + cm.lineNumber() + " of " + cm.sourceId();

    switch (cm.messageLevel())
    {
    }

    return true;
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    super.onProgressChanged(view, newProgress);
  }

    /**
     * Cancel all Javascript dialogs that are NOT in an Activity context
     * @param context - the context related to the dialog
     * @param result  - the result to cancel
     * @return - true if the dialog was cancelled or false if the dialog should proceed
     */
  private boolean cancelDialogUnlessActivity(Context context, JsResult result) {
    if (context instanceof Activity) {
      return false;
    }

    result.cancel();
    return true;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result)
  {
    // True tells WebView the dialog was handled, here by cancelling it.
    if (cancelDialogUnlessActivity(view.getContext(), result)) return true;
    return super.onJsAlert(view, url, message, result);
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    if (cancelDialogUnlessActivity(view.getContext(), result)) return true;
    return super.onJsConfirm(view, url, message, result);
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    if (cancelDialogUnlessActivity(view.getContext(), result)) return true;
    return super.onJsPrompt(view, url, message, defaultValue, result);
  }

  /**
   * Set a listener which will be called upon completion of the video
   *
   * @param listener the completion listener, or null to clear it
   */
  public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
    this.completionListener = listener;
  }

  public MediaPlayer.OnCompletionListener getCompletionListener() {
    return completionListener;
  }

  /**
   * Check on the state of this client
   *
   * @return true if showing a view in fullscreen mode
   */
  public boolean isFullscreen() {
    return fullscreen;
  }

  protected ActivityHost getHost() {
    return contentHost;
  }

  @Override
  public View getVideoLoadingProgressView() {
    // Uses the host's context, so this must not run after release().
    ProgressBar progressBar = new ProgressBar(contentHost.getContext());
    progressBar.setIndeterminate(true);
    progressBar.setLayoutParams(new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    loadingView = progressBar;
    return progressBar;
  }

  /**
   * Removes the view getVideoLoadingProgressView made; call it once per such view.
   */
  public void removeLoadingView() {
    loadingView.setVisibility(View.GONE);

    ViewParent parent = loadingView.getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(loadingView);
    }

    loadingView = null;
  }

  @Override
  public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
    // The requested orientation is dropped; both overloads take the same path.
    onShowCustomView(view, callback);
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    super.onShowCustomView(view, callback);

    // Attached before listeners hear of fullscreen, so they see the video in place.
    bridge.attach(view, callback);
    setFullscreen(true);
  }

  @Override
  public void onHideCustomView() {
    super.onHideCustomView();

    // Detach first; listeners then get onInline, and ActionReceiver finishes on it.
    bridge.detach();
    this.setFullscreen(false);
  }

  private void setFullscreen(boolean fullscreen) {
    this.fullscreen = fullscreen;
    notifyListeners();
  }

  /**
   * Called by activities to release any data structures they no longer need.
   */
  public void release() {
    // Afterwards getActivityHost() returns null and console errors are no longer sent.
    this.contentHost = null;
    this.completionListener = null;
    if (this.logger != null) {
      logger.reset();
      logger = null;
    }
  }

  /**
   * Check the host's state without accessing the view's internal host bridge
   *
   * @return the host as registered
   */
  public ActivityHost getActivityHost() {
    return contentHost;
  }

  /**
   * Add an object to this view for listening to events
   *
   * @param bean the object to dispatch events to
   */
  public void addListener(FullscreenListener bean) {
    // Duplicates are ignored, so each listener gets one call per change.
    if (listeners.contains(bean)) {
      return;
    }

    listeners.add(bean);
  }

  /**
   * Remove the provided object from listening if it is presently registered, and does nothing
   * if it isn't there.
   *
   * @param bean The object to execute to remove
   */
  public void removeListener(FullscreenListener bean) {
    if (listeners.remove(bean)) {
      // The listener was removed
    }
  }

  /**
   * Forward messages from this view to the objects which have registered as listeners of it
   */
  private void notifyListeners() {
    if (listeners.isEmpty()) {
      return;
    }

    // Listeners must not add or remove listeners from inside these callbacks; the for-each would
    // throw a ConcurrentModificationException.
    for (FullscreenListener bean : listeners) {
      if (fullscreen) {
        bean.onFullscreen();
      } else {
        bean.onInline();
      }
    }
  }

  /**
   * Attach any video associated with the provided context
   *
   * @param context the video playback context
   * @return true if the video was attached
   */
  protected boolean attachVideo(ActionReceiver context) {
    // Called from ActionReceiver.onCreate; false makes that activity finish.
    return bridge.attachActivity(context);
  }

  protected boolean attachVideo(VideoActivity videoActivity) {
    return bridge.attachActivity(videoActivity);
  }

public  void onResumeVideo() {
    bridge.onResume();
}
public void onPauseVideo() {
    bridge.onPause();
}

    /**
     * Simple class to throttle the reporting of errors retrieved from Javascript
     */
    private static class ErrorReporter {

      private final String url;
      private HttpGetTask fetchTask;
      private HttpGetTask.Callback callback;
      private long lastFetchTime;

      /**
       * Reports to exactly one URL, at most once every few seconds
       *
       * @param url the URL errors are reported to
       */
      ErrorReporter(String url) {
        this.url = url;
        this.callback = new ResetCallback();
      }

      /**
       * Throttled method of sending messages to the error URL
       *
       * @param message The error message to report
       */
      private void fetch(@NonNull String message) {
        if (isCooldownOver() && fetchTask == null) {
          // Stamped before starting, so a start that throws still uses up the cooldown.
          lastFetchTime = System.currentTimeMillis();
          HttpGetTask task = new HttpGetTask(url, message, callback);
          try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } catch (Throwable t) {
          }
        }
      }

      /**
       * Make sure that we are done with the cooldown time before sending again.
       *
       * @return true if it is time to send.
       */
    private boolean isCooldownOver() {
         // More than 5000 ms must pass: after an attempt at t, the next can go at t + 5001.
         // lastFetchTime starts at 0, so the first call passes.
         return System.currentTimeMillis() - this.lastFetchTime > 5000L;
      }

      /**
       * Forgets the fetch task and the callback.
       */
      void reset() {
        // Called from release(), after which the reporter is dropped.
        fetchTask = null;
        callback = null;
      }

      /**
       * When we get the completion notice, we forget about the task.
       */
      private class ResetCallback implements HttpGetTask.Callback {
        @Override
        public void onComplete() {
          // Inner class, so completion clears this reporter's task field.
          fetchTask = null;
        }
      }
    }
}
