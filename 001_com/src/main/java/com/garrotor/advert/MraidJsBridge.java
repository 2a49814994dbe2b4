package com.garrotor.advert;

import android.webkit.JavascriptInterface;

/**
 * JS exposed methods 
 *
 */
public interface MraidJsBridge extends MRAIDJavascriptInterface {
	/**
	 * @return the current state of the ad.
	 */
	@JavascriptInterface
	public String getState();
	
	/**
	 * @return the MRAID version.
	 */
	@JavascriptInterface
	public String getVersion();

	/**
	 * @return the placement type.
	 */
	@JavascriptInterface
	public String getPlacementType();
	
	/**
	 * Sets whether or not to use the ad network's custom close indicator.
	 * @param setting - if true, indicates that the banner will use the 
	 * 		custom indicator.
	 */
	@JavascriptInterface
	public void useCustomClose(boolean setting);
	
	/**
	 * Expands the ad.
	 */
	@JavascriptInterface
	public void expand();
	
	/**
	 * Expands the ad with the specified URL.
	 * @param url - the URL to load.
	 */
	@JavascriptInterface
	public void expand(String url);

	/**
	 * Resizes the banner to the set position and size.
	 */
	@JavascriptInterface
	public void resize();

	/**
	 * Sets the position and size to use when resizing the banner.
	 * @param properties - a block of JSON specifying where the banner should go and how big it
	 * should be.
	 */
	@JavascriptInterface
	public void setResizeProperties(String properties);

	/**
	 * @return a block of JSON specifying the position and size to use when resizing
	 * (see <code>setResizeProperties()</code>)
	 */
	@JavascriptInterface
	public String getResizeProperties();

	/**
	 * Closes the ad view.
	 */
	@JavascriptInterface
	public void close();

	/**
	 * @return true if the ad is on-screen.
	 */
	@JavascriptInterface
	public boolean isViewable();

	/**
	 * Opens the specified URL.
	 * @param url - the URL to load.
	 */
	@JavascriptInterface
	public void open(String url);

	/**
	 * Sets the properties to use when expanding the banner.
	 * @param properties - a block of JSON specifying the expand properties.
	 */
	@JavascriptInterface
	public void setExpandProperties(String properties);

	/**
	 * @return a block of JSON specifying the expand properties.
	 */
	@JavascriptInterface
	public String getExpandProperties();

	/**
	 * Sets the orientation properties to use.
	 * @param properties - a block of JSON specifying the allowed orientations and/or
	 * 		the requested orientation to use.
	 */
	@JavascriptInterface
	public void setOrientationProperties(String properties);

	/**
	 * @return a block of JSON specifying the orientation properties; see
	 * 		<code>setOrientationProperties()</code>.
	 */
	@JavascriptInterface
	public String getOrientationProperties();

	/**
	 * @return a block of JSON specifying the maximum size allowable for the banner.
	 */
	@JavascriptInterface
	public String getMaxSize();

	/**
	 * @return a block of JSON specifying the screen size.
	 */
	@JavascriptInterface
	public String getScreenSize();

	/**
	 * @return a block of JSON specifying the current position and size of the banner.
	 */
	@JavascriptInterface
	public String getCurrentPosition();

	/**
	 * @return a block of JSON specifying the default (initial) position and size of the
	 * banner.
	 */
	@JavascriptInterface
	public String getDefaultPosition();
	
	/**
	 * @param feature - the feature to query.
	 * @return true if the given feature is supported; false otherwise.
	 */
	@JavascriptInterface
	public boolean supports(String feature);
	
	/**
	 * Stores the image at the given URL on the device.
	 * @param url - the image URL.
	 */
	@JavascriptInterface
	public void storePicture(String url);

	/**
	 * Creates a calendar event described by the parameter.
	 * @param event - a JSON string describing the event.
	 */
	@JavascriptInterface
	public void createCalendarEvent(String event);
	
	/**
	 * Plays the media at the given URL.
	 * @param url - the media URL.
	 */
	@JavascriptInterface
	public void playVideo(String url);
	
	/**
     * Called when the creative adds an event listener.
     */
    @JavascriptInterface
    public void onAddEventListener();
    
    /**
     * Called when the creative removes an event listener.
     */
    @JavascriptInterface
    public void onRemoveEventListener();
}
