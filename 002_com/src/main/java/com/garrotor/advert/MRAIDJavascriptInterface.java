/*
 * Declares the MRAID calls that an ad page's script can make into the app. Each method carries
 * @JavascriptInterface, which makes it callable from script once an implementation is added to a
 * WebView. Queries for state, version, sizes, positions and properties return strings. Setters and
 * actions take strings, apart from the boolean custom-close flag.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

public interface MRAIDJavascriptInterface {

	@JavascriptInterface
	public String getState();

	@JavascriptInterface
	public String getVersion();

	@JavascriptInterface
	public String getPlacementType();

	/**
	 * A true value tells the host that the ad draws its own close control.
	 */
	@JavascriptInterface
	public void useCustomClose(boolean shouldUseCustomClose);

	@JavascriptInterface
	public void expand();

	@JavascriptInterface
	public void expand(String URL);

	@JavascriptInterface
	public void resize();

	@JavascriptInterface
	public void setResizeProperties(String properties);

	@JavascriptInterface
	public String getResizeProperties();

	@JavascriptInterface
	public void close();

	@JavascriptInterface
	public boolean isViewable();

	@JavascriptInterface
	public void open(String URL);

	@JavascriptInterface
	public void setExpandProperties(String properties);

	@JavascriptInterface
	public String getExpandProperties();

	@JavascriptInterface
	public void setOrientationProperties(String properties);

	@JavascriptInterface
	public String getOrientationProperties();

	@JavascriptInterface
	public String getMaxSize();

	@JavascriptInterface
	public String getScreenSize();

	@JavascriptInterface
	public String getCurrentPosition();

	@JavascriptInterface
	public String getDefaultPosition();

	/**
	 * Reports to the script whether a named feature is available.
	 */
	@JavascriptInterface
	public boolean supports(String feature);

	@JavascriptInterface
	public void storePicture(String URL);

	@JavascriptInterface
	public void createCalendarEvent(String parameters);

	@JavascriptInterface
	public void playVideo(String URL);

	/**
	 * These two take no arguments; they only report that the script added or removed an event
	 * listener.
	 */
	@JavascriptInterface
	public void onAddEventListener();

	@JavascriptInterface
	public void onRemoveEventListener();
}
