/*
 * Frees the platform's static HTML5 video player state by reflection when that state belongs to a
 * given VideoWebView. The constructor resolves the proxy class, its web view field and the
 * getWebView accessor once. process reads the static current proxy and uses isProxyForWebView to
 * check it points at this view. It then pauses, resets and releases the static video view and
 * clears the proxy. Any reflection failure ends the attempt silently.
 */
package com.garrotor.advert.internal.webvideo;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Fix for API >= 11 and <= 18
 *
 */
public class VideoWebViewCleanMemoryAPI11_18 implements VideoWebViewTask
{
	private Class<?> htmlVideoViewProxyClass;
	private Field webViewField;

	private Method getWebViewMethod;

	public VideoWebViewCleanMemoryAPI11_18() {
		try {
			htmlVideoViewProxyClass = Class.forName("android.webkit.HTML5VideoViewProxy");
			webViewField = htmlVideoViewProxyClass.getDeclaredField("mWebView");
			webViewField.setAccessible(true);

			// If any lookup fails, the remaining fields stay null, and their later use throws
			// inside a try block where it is swallowed.
			getWebViewMethod = Class.forName("android.webkit.WebViewClassic").getDeclaredMethod("getWebView");

		} catch (Exception e) { }
	}
	
	@Override
	public void process(VideoWebView webView) {
		try {
			Class<?> htmlVideoViewClass = Class.forName("android.webkit.HTML5VideoView");
			Class<?> videoPlayerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
			
			Field mCurrentProxyField = videoPlayerClass.getDeclaredField("mCurrentProxy");
			mCurrentProxyField.setAccessible(true);
			
			// Static field, so it is read with a null receiver.
			Object proxy = mCurrentProxyField.get(null);
			
			// A proxy that serves a different WebView is left untouched.
			if (proxy == null || isProxyForWebView(proxy, webView) == false) {
				return; // this is not my video view :-)
			}
			
			Field htmlVideoViewField = videoPlayerClass.getDeclaredField("mHTML5VideoView");
			htmlVideoViewField.setAccessible(true);

			Object htmlVideoView = htmlVideoViewField.get(null);
			
			if(htmlVideoView != null) {
				// Each of the three calls is tried on its own, so a missing method doesn't stop
				// the others. Any other exception escapes to the outer catch and skips the
				// remaining steps.
				try {
					Method pauseAndDispatchMethod = htmlVideoViewClass.getDeclaredMethod("pauseAndDispatch", htmlVideoViewProxyClass);
					pauseAndDispatchMethod.invoke(htmlVideoView, proxy);
				} catch(NoSuchMethodException e) {
					// ignore as this is optional
				}
				
				try {
					Method method = htmlVideoViewClass.getDeclaredMethod("reset");
					method.invoke(htmlVideoView);
				} catch(NoSuchMethodException e) {
					// ignore as this is optional
				}
				
				try {
					Method method = htmlVideoViewClass.getDeclaredMethod("release");
					method.invoke(htmlVideoView);
				} catch(NoSuchMethodException e) {
					// ignore as this is optional
				}
			}

			// Clearing the static proxy drops the platform's reference to it.
			if (proxy != null){
				mCurrentProxyField.set(null, null);
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Returns true if video view is for given web view.
	 */
	private boolean isProxyForWebView(Object proxy, WebView webView) {
		// Any exception while inspecting the proxy yields false.
		boolean result = false;
		
		try {
			Object webViewObject = webViewField.get(proxy);
			
			if (webViewObject == null){
				return result;
			}

			// unwrap WebViewClassic to its WebView
			if (webViewObject.getClass().getName().equals("android.webkit.WebViewClassic")) {
				webViewObject = getWebViewMethod.invoke(webViewObject);
			}

			// The match is made by comparing hashCode values.
			if (webViewObject.hashCode() == webView.hashCode()){
				result = true;
			}
		} catch (Exception e) {			
		}
		
		return result;
	}
}
