/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.session.internal;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.aldevio.avid.library.verve.registration.AvidAdSessionRegistry;
import com.aldevio.avid.library.verve.session.ExternalAvidAdSessionContext;

/**
 * One viewability session for an ad view of type T. Its commands go to the session's WebView as
 * JavaScript; a native view state older than the last one published is dropped.
 */
public abstract class InternalAvidAdSession<T extends View> {
    private final String avidAdSessionId;
    private WebView commandWebView;
    private double lastPublishedTimestamp = -1;

    public InternalAvidAdSession(Context context, String avidAdSessionId, ExternalAvidAdSessionContext avidAdSessionContext) {
        this.avidAdSessionId = avidAdSessionId;
    }

    public abstract WebView getWebView();

    public String getAvidAdSessionId() {
        return avidAdSessionId;
    }

    /**
     * Starts the session: from now on the registry hands it the published view states.
     */
    public void onStart() {
        AvidAdSessionRegistry.getInstance().registerAdSession(this);
    }

    /**
     * Points the session's commands at its current WebView.
     */
    protected void updateWebViewManager() {
        commandWebView = getWebView();
    }

    public void publishEmptyNativeViewStateCommand(String command, double timestamp) {
        if (commandWebView != null && timestamp > lastPublishedTimestamp) {
            lastPublishedTimestamp = timestamp;
            commandWebView.loadUrl("javascript: " + command);
        }
    }
}
