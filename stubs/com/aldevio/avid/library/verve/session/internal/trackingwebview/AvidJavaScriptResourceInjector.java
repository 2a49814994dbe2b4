/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.session.internal.trackingwebview;

/**
 * Puts a JavaScript resource into a session's tracking WebView.
 */
public interface AvidJavaScriptResourceInjector {
    void injectJavaScriptResource(String javaScriptResource);
}
