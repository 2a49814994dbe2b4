/*
 * Ad session over native Views that owns a WebView built on the application context and passes it
 * to a tracking manager. The same manager is exposed as the JavaScript resource injector. Starting
 * the session loads the manager's HTML only after the parent start and a manager update have run.
 */
package com.aldevio.avid.library.verve.session.internal;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.aldevio.avid.library.verve.session.ExternalAvidAdSessionContext;
import com.aldevio.avid.library.verve.session.internal.trackingwebview.AvidJavaScriptResourceInjector;
import com.aldevio.avid.library.verve.session.internal.trackingwebview.AvidTrackingWebViewManager;

public abstract class InternalAvidManagedAdSession extends InternalAvidAdSession<View> {
    private AvidTrackingWebViewManager trackingWebViewManager;
    private final WebView webView;

    public InternalAvidManagedAdSession(Context context, String avidAdSessionId, ExternalAvidAdSessionContext avidAdSessionContext) {
        super(context, avidAdSessionId, avidAdSessionContext);
        this.webView = new WebView(context.getApplicationContext());
        this.trackingWebViewManager = new AvidTrackingWebViewManager(webView);
    }

    @Override
    public WebView getWebView() {
        return this.webView;
    }

    public AvidJavaScriptResourceInjector getJavaScriptResourceInjector() {
        return this.trackingWebViewManager;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateWebViewManager();
        // Loading comes last, so it follows both super.onStart and updateWebViewManager.
        this.trackingWebViewManager.loadHTML();
    }
}
