/*
 * Hosts ad HTML in a web view, adds a script block to each ad or expand page, and keeps its own
 * back/forward history in place of the web view's. Markup passed to loadDataWithBaseURL is stored,
 * then spliced or wrapped with the environment info and the two controller scripts before loading.
 * Expand URLs are fetched off the UI thread by an AdWebViewLoadTask, whose LoadResultHandler loads
 * the result with scripts added, or a local error page when the fetch fails. The client given to
 * prepareWebViewClient must be an AdWebViewClient; it reports finished pages to onPageFinished,
 * which records them in history unless goBack or goForward started the load. Size changes go to an
 * optional weakly held listener, and each scripted load resets the background to opaque white.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.internal.webvideo.VideoWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @exclude
 */
public class AdWebView extends VideoWebView implements AdWebViewClient.PageFinishedListener {

	/**
	 * Stores script text that loadDataWithInjectedScripts places first in the script block; it
	 * applies from the next load on, and null or empty text is left out.
	 */
	public void setEnvironmentInfo(String environmentInfo) {
		this.environmentInfo = environmentInfo;
	}

	/**
	 * Interface to receive a callback when the size of the AdWebView changes.
	 */
	public interface OnSizeChangeListener {
		/**
		 * Called from onSizeChanged after the view's own handling, with the new and previous width
		 * and height in pixels.
		 */
		void onWebViewSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * URLs of finished pages in visit order; entry 0 is treated as the ad page, because goBack and
	 * goForward reload currentData instead of fetching when they reach position 0.
	 */
	private final ArrayList<String> history = new ArrayList<String>();

	// index of the currently shown page in the history list
	private int historyPosition = -1;

	// flag indicating whether loading the page is part of a back/forward navigation in history
	private boolean historyNavigation = false;

	/**
	 * Whether applyBackgroundTransparency last made the view transparent; setBackgroundTransparent
	 * checks it to skip repeated work.
	 */
	private boolean transparentBackground = false;

	// html data last passed to loadDataWithBaseURL()
	private String currentData;

	// first non-null base URL; used when navigating back to the ad html
	private String baseUrl = null;

	private String environmentInfo;

	/**
	 * The pending asynchronous fetch, or null. At most one is kept, because loadPageAsync,
	 * loadDataWithBaseURL, the about:blank case and destroy cancel the previous one first.
	 */
	private AdWebViewLoadTask loadTask = null;

	/**
	 * Held weakly so this view does not keep the client alive; getWebViewClient returns null until
	 * prepareWebViewClient runs, or once the client has been collected.
	 */
	private WeakReference<WebViewClient> webViewClientRef = new WeakReference<WebViewClient>(null);

	/**
	 * Starts as an empty reference so onSizeChanged can call get() before any listener is set; a
	 * reference passed to setOnSizeChangeListener replaces it and must not be null.
	 */
	private WeakReference<OnSizeChangeListener> sizeChangeListenerRef = new WeakReference<OnSizeChangeListener>(null);


	/**
	 * Constructor - Creates a new AdWebView
	 * @param activity Activity context
	 */
	public AdWebView(Activity activity) {
		// The activity is passed to VideoWebView as the context.
		super(activity);
	}

	/**
	 * Private constructor - Creates a new AdWebView
	 *
	 * @param context current context
	 * @param attrs attribute set (might be {@code null})
	 * @param defStyle default style ID (might be {@code 0})
	 */
	private AdWebView(Context context, AttributeSet attrs, int defStyle) {
		// Forwards to the matching VideoWebView constructor with the given attributes and default
		// style.
		super(context, attrs, defStyle);
	}

	/**
	 * Private constructor - Creates a new AdWebView
	 *
	 * @param context current context
	 * @param attrs attribute set (might be {@code null})
	 */
	private AdWebView(Context context, AttributeSet attrs) {
		// Forwards to the matching VideoWebView constructor with the given attributes.
		super(context, attrs);
	}
	
	/**
	 * Destroys the web view after cancelling any pending asynchronous page load.
	 * 
	 * @see WebView#destroy()
	 */
	@Override
	public void destroy() {
		// The pending fetch is cancelled and released before the base class tears the view down.
		cancelLoadTask();
		super.destroy();
	}

	/**
	 * Only delegates to the base class and adds nothing to it.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
	}

	/**
	 * Does nothing when no task is pending. Clearing the field afterwards makes a second call a
	 * no-op and lets the cancelled task be collected.
	 */
	private void cancelLoadTask() {
		if (loadTask != null) {
			// Passing true lets the worker thread be interrupted if the task is already running.
			loadTask.cancel(true);
			loadTask = null;
		}
	}



	/**
	 * Asynchronously load content from URL (for expand)
	 *
	 * @param url URL to load
	 */
	@SuppressLint("NewApi")
	private void loadPageAsync(String url) {
		// cancel any previous loading task
		cancelLoadTask();

		// A new handler is created for each fetch. As an inner class it can reach this view to
		// load either the fetched page or the error page.
		loadTask = new AdWebViewLoadTask(new LoadResultHandler(), url);

		// From API 11 on, execute() runs tasks one at a time on a shared serial executor, so the
		// thread pool executor is used to run this fetch alongside other tasks. Older releases
		// have no executeOnExecutor and already run execute() in parallel.
		if (Build.VERSION.SDK_INT >= 11) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadTask.execute();
		}
	}

	/**
	 * Sets the base URL for this web view if and only if the URL is not {@code null} and no base
	 * URL has been set.
	 *
	 * @param url new base URL
	 */
	private void setBaseUrl(String url) {
		if (baseUrl == null && url != null) {
			baseUrl = url;
		}
	}

	/**
	 * Treats data as the ad markup: it is stored raw, then loaded with the script block added.
	 * goBack and goForward call this again with the stored markup when they reach position 0.
	 */
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// Any fetch still running is stopped before the new markup loads.
		cancelLoadTask();
		// The markup is stored before the scripts are added, so reloading it from history adds the
		// scripts once, not twice.
		currentData = data;
		loadDataWithInjectedScripts(baseUrl, data, mimeType, encoding, historyUrl);
	}


	/**
	 * Ad markup, the about:blank case and fetched expand pages all pass through here. It resets
	 * the background, builds the script block, places it in the markup and hands the result to the
	 * base class.
	 */
	private void loadDataWithInjectedScripts(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		setBaseUrl(baseUrl);

		// Every scripted load starts opaque, so a page cannot carry over transparency set for an
		// earlier one.
		applyBackgroundTransparency(false);

		// build the script block injected into the page head
		StringBuilder builder = new StringBuilder();
		builder.append("<script type=\"text/javascript\">");

		// Null or empty environment info adds nothing; otherwise it comes first, ahead of both
		// controller definitions.
		if (!TextUtils.isEmpty(environmentInfo)) {
			builder.append(environmentInfo);
		}
		// VRV SDK JS script injection
		builder.append(injectVRVSDKController);
		// MRAID SDK JS script injection
		builder.append(injectMRAIDController);
		// Environment info, the VRV controller and the MRAID controller share one script element,
		// so they run in that order, and the vrvsdk and mraid objects exist as soon as the element
		// has run.
		builder.append("</script>");

		// The mraid object keeps listener arrays keyed by event name and counts the names in
		// eventListenersLength. Getters that return structures parse JSON strings from the bridge,
		// and setters stringify objects. expand sends no URL when it gets no argument or an empty
		// one, and reports an error event for two or more arguments. Each add or remove reports
		// back to the bridge, even a duplicate add that is ignored. Events reach listeners through
		// the notify functions; for example, notifyStateChangeEventListeners(s) calls each
		// stateChange listener with s.
		Logger.logDebug("MRAID injecting javascript");

		String html = null;
		// A full document gets the script block after its first head tag, or in a new head right
		// after its html tag. Anything else, including an empty string, is wrapped in a new
		// document whose head holds the scripts. data must not be null.
		Matcher htmlTag = Pattern.compile("(?i)<html(\\s[^>]*)?>").matcher(data);
		// Example: for "<HTML lang=en><body>x</body></HTML>" the html tag matches
		// case-insensitively and no head tag is found, so the result is "<HTML
		// lang=en><head>SCRIPTS</head><body>x</body></HTML>".
		if (htmlTag.find()) {
			// The optional group must start with whitespace, so a <header> element is not taken
			// for <head>. Only the first match is used.
			Matcher headTag = Pattern.compile("(?i)<head(\\s[^>]*)?>").matcher(data);
			html = headTag.find()
					? data.substring(0, headTag.end()) + builder.toString() + data.substring(headTag.end())
					: data.substring(0, htmlTag.end()) + "<head>" + builder.toString() + "</head>" + data.substring(htmlTag.end());
		} else {
			// Example: the fragment "<div>ad</div>" becomes "<!DOCTYPE
			// html><html><head>SCRIPTS</head><body><div>ad</div></body></html>", and empty data
			// gives a page that holds only the scripts.
			html = "<!DOCTYPE html><html><head>" + builder.toString()
					+ "</head><body>" + data
					+ "</body></html>";
		}

		// currentData is not touched here, so a fetched expand page never replaces the stored ad
		// markup.
		super.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);
	}

	/**
	 * Used only by loadFailed, which passes a null base URL, so setBaseUrl leaves the stored base
	 * as it is. Unlike the scripted path, it neither adds scripts nor changes the background.
	 */
	private void loadDataUnmodified(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		setBaseUrl(baseUrl);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * Receives the outcome of each AdWebViewLoadTask and turns it into a load on this view: a
	 * local error page on failure, or the fetched HTML with scripts added on success.
	 */
	private class LoadResultHandler implements AdWebViewLoadTask.LoadTaskListener {
		@Override
		public void loadFailed(String url)
		{
			final String unreachableDialogHtml =
					"<!DOCTYPE html>\r\n" +
							"<html>\r\n" +
							"<head>\r\n" +
							"\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\r\n" +
							"\t<title>Webpage not available</title>\r\n" +
							"\t<style type=\"text/css\">\r\n" +
							"\t\tbody { margin-top: 0px; padding-top: 0px; }\r\n" +
							"\t\th2   { margin-top: 5px; padding-top: 0px; }\r\n" +
							"\t</style>\r\n" +
							"</head>\r\n" +
							"<body>\r\n" +
							"\t<h2>Webpage not available</h2>\r\n" +
							"\t<p>The webpage at <a href=\"###URL###\">###URL###</a> might be temporarily down or it may have moved permanently to a new web address.</p>\r\n" +
							"\t<p><b>Suggestions:</b></p>\r\n" +
							"\t<ul>\r\n" +
							"\t\t<li>Make sure you have a data connection</li>\r\n" +
							"\t\t<li>Reload this webpage later</li>\r\n" +
							"\t\t<li>Check the address you entered</li>\r\n" +
							"\t</ul>\r\n" +
							"</body>\r\n" +
							"</html>";

			// The URL is HTML-escaped before it fills both placeholders, so characters such as <
			// or & show as text rather than becoming markup; for example, a?x=1&y=2 becomes
			// a?x=1&amp;y=2.
			String html = unreachableDialogHtml.replace("###URL###", TextUtils.htmlEncode(url));
			// Loaded without scripts and with null base and history URLs, so the error page has no
			// vrvsdk or mraid object.
			loadDataUnmodified(null, html, "text/html", "UTF-8", null);
		}
		@Override
		public void loadSuccesfull(String url, String result)
		{
			// The fetched URL serves as the base URL, so relative links in the fetched HTML
			// resolve against it, and also as the history URL. The page goes through injection so
			// it gets the controllers as well.
			loadDataWithInjectedScripts(url, result, "text/html", "UTF-8", url);
		}
	}

	/**
	 * Entry point for showing an expand URL: null is ignored, about:blank shows an empty scripted
	 * page at once, and any other URL is fetched asynchronously.
	 */
	public void loadExpandUrl(String url) {
		if (url == null) {
			return;
		}

		// about:blank is not fetched. Empty data is wrapped into a document that holds only the
		// script block, so the controllers still exist on the blank page.
		if (url.equals("about:blank")) {
			// Cancelled so an earlier fetch cannot replace the blank page when it completes.
			cancelLoadTask();
			loadDataWithInjectedScripts(null, "", "text/html", "UTF-8", null);
			return;
		}

		// Recorded as the base URL only when no base was set before; the fetch then starts and
		// replaces any fetch still pending.
		setBaseUrl(url);
		loadPageAsync(url);
	}

	/**
	 * Adds the given URL to the browser history.
	 *
	 * @param url URL to add to the history
	 */
	private void addToHistory(String url) {
		// drop all history entries after the current position if the new url is different than the current one
		// only use the full url, do not differentiate between http and https.
		int ch_len = history.size();
		// Example: with history [ad, A, B] at position 2, a second finish for B returns here. At
		// position 1 with new page C, the position becomes 2, B is removed and C is appended,
		// giving [ad, A, C].
		if (ch_len > 0 && (historyPosition == ch_len - 1) && url.equals(history.get(ch_len - 1))) {
			// current url already known => nothing to do
			return;
		}
		// Moves to the slot the new URL will take; starting from -1, the first finished page lands
		// at index 0.
		historyPosition++;

		int urlListSize = history.size();
		// Entries from the new position on are forward history that the new page replaces.
		// Removing from the end keeps every lower index valid while the loop runs.
		if (historyPosition != urlListSize) {
			for (int i=urlListSize-1; i>=historyPosition; i--) {
				Logger.logDebug("remove item from history list - pos:" + i);
				history.remove(i);
			}
		}
		history.add(url);
	}
	
	/**
	 * Position 0 is the ad page, so going back works only from position 1 on; -1, when no page has
	 * finished yet, also gives false.
	 */
	public boolean canGoBack () {
		return (historyPosition > 0) ? true : false;
	}

	public boolean canGoForward () {

		// True when an entry exists after the current one, for example position 0 with three
		// entries.
		return (historyPosition + 1 < history.size()) ? true : false;
	}

	/**
	 * Requires canGoBack() to be true; otherwise the decremented position is not a valid index and
	 * history.get throws.
	 */
	public void goBack () {
		historyPosition--;
		String destUrl = history.get(historyPosition);
		// Set before loading so the next onPageFinished clears the flag instead of adding the
		// revisited page to history.
		historyNavigation = true;
		// Position 0 reloads the stored ad markup with the stored base URL through
		// loadDataWithBaseURL, which adds the scripts again and cancels any fetch; the URL stored
		// at 0 is not used.
		if (historyPosition == 0) {
			// show the ad html again
			Logger.logDebug("goBack to pos:" + historyPosition + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, currentData, "text/html", "utf-8",baseUrl);
		} else {
			// show requested web page
			Logger.logDebug("goBack to pos:" + historyPosition + " url:" + destUrl);
			// Later positions are fetched again rather than restored from a cache.
			loadPageAsync(destUrl);
		}
	}

	/**
	 * Mirrors goBack and requires canGoForward() to be true, so the incremented position is a
	 * valid index.
	 */
	public void goForward() {
		historyPosition++;
		String destUrl = history.get(historyPosition);
		historyNavigation = true;
		if (historyPosition == 0) {
			// show the ad html again
			Logger.logDebug("goForward to pos:" + historyPosition + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, currentData, "text/html", "utf-8",baseUrl);
		} else {
			// show requested web page
			Logger.logDebug("goForward to pos:" + historyPosition + " url:" + destUrl);
			loadPageAsync(destUrl);
		}
	}

	/**
	 * Returns the client last given to prepareWebViewClient while it is still reachable, or null.
	 */
	public WebViewClient getWebViewClient() {
		return webViewClientRef.get();
	}

	/**
	 * After the base handling, keeps a weak reference to the client and registers this view for
	 * page-finished callbacks. The cast requires the client to be an AdWebViewClient; any other
	 * client throws ClassCastException.
	 */
	@Override
	protected void prepareWebViewClient(WebViewClient webViewClient) {
		super.prepareWebViewClient(webViewClient);
		webViewClientRef = new WeakReference<WebViewClient>(webViewClient);
		((AdWebViewClient) webViewClient).setPageFinishedListener(new WeakReference<AdWebViewClient.PageFinishedListener>(this));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Each finished page is added to history, except the one load started by goBack or
		// goForward, which only clears the flag.
		if (!historyNavigation) {
			addToHistory(url);
		} else {
			historyNavigation = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base handling runs first; then the listener, if it is still reachable, receives the
		// same four values.
		super.onSizeChanged(w, h, oldw, oldh);

		OnSizeChangeListener sizeChangeListener = sizeChangeListenerRef.get();
		if (sizeChangeListener != null) {
			sizeChangeListener.onWebViewSizeChanged(w, h, oldw, oldh);
		}
	}

	/**
	 * The caller's weak reference is stored as it is, so the caller must keep the listener
	 * reachable for callbacks to arrive.
	 */
	public void setOnSizeChangeListener(WeakReference<OnSizeChangeListener> listener) {
		sizeChangeListenerRef = listener;
	}

	/**
	 * Ask this AdWebView to be transparent.
	 * Call it after setContent to make the webview transparent AND the parent view as well, so the content under the AdWebView can be seen.
	 */
	public void setBackgroundTransparent() {
		// Skips the work when the view is already transparent. Because each scripted load switches
		// back to opaque, calling this again after a new load does take effect.
		if (!transparentBackground) {
			applyBackgroundTransparency(true);
		}
	}

	/**
	 * Defines a VRVSDKController constructor and one instance, vrvsdk, for page scripts. Most
	 * methods forward to a bridge object and pass an optional callback as its source text, or an
	 * empty string when none is given. executeCallback later rebuilds such a callback from its
	 * text and calls it with parsed JSON. The scroll-data methods keep listeners in
	 * eventListeners, and executeListener calls each one with the parsed size and offset.
	 */
	String injectVRVSDKController = "function VRVSDKController() {\r\n"
			+ "\tvar thisInstance = this;\r\n"
			+ "   this.eventListeners = new Array();\r\n"
			+ "\t\r\n"
			+ "\tthis.executeCallback = function(sJson, sCallback) {\r\n"
			+ "\t\tvar json = JSON.parse(sJson);\r\n"
			+ "\t\tvar callback = new Function('return ' + sCallback + ';')();\r\n"
			+ "\t\tcallback(json);\r\n"
			+ "\t};\r\n"
			+ "\t\r\n"
			+ "\tthis.executeListener = function(sSize, sOffset) {\r\n"
			+ "    \tvar size = JSON.parse(sSize);\r\n"
			+ "    \tvar offset = JSON.parse(sOffset);\r\n"
			+ "    \tfor(var i = 0; i < thisInstance.eventListeners.length; i++) {\r\n"
			+ "    \t\tthisInstance.eventListeners[i](size, offset);\r\n"
			+ "    \t}\r\n"
			+ "    };\r\n"
			+ "\t\r\n"
			+ "\tthis.canOpen = function(url, callback) {\r\n"
			+ "\t\tif (callback == undefined) {\r\n"
			+ "\t\t\tinova_android_vrvsdk.canOpen(url, '');\r\n"
			+ "\t\t} else {\r\n"
			+ "\t\t\tinova_android_vrvsdk.canOpen(url, callback.toString());\r\n"
			+ "\t\t}\r\n"
			+ "\t};\r\n"
			+ "\t\r\n"
			+ "\tthis.share = function(service, text, url, imageUrl, callback) {\r\n"
			+ "\t\tif (callback == undefined) {\r\n"
			+ "\t\t\tinova_android_vrvsdk.share(service, text, url, imageUrl, '');\r\n"
			+ "\t\t} else {\r\n"
			+ "\t\t\tinova_android_vrvsdk.share(service, text, url, imageUrl, callback.toString());\r\n"
			+ "\t\t}\r\n"
			+ "\t};\r\n"
			+ "\t\r\n"
			+ "\tthis.scheduleLocalNotification = function(text, date, callback) {\r\n"
			+ "\t\tif (callback == undefined) {\r\n"
			+ "\t\t\tinova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), '');\r\n"
			+ "\t\t} else {\r\n"
			+ "\t\t\tinova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), callback.toString());\r\n"
			+ "\t\t}\r\n"
			+ "\t};\r\n"
			+ "\t\r\n"
			+ "\tthis.setWindowTransparent = function(callback) {\r\n"
			+ "\t\tif (callback == undefined) {\r\n"
			+ "\t\t\tinova_android_vrvsdk.setWindowTransparent('');\r\n"
			+ "\t\t} else {\r\n"
			+ "\t\t\tinova_android_vrvsdk.setWindowTransparent(callback.toString());\r\n"
			+ "\t\t}\r\n"
			+ "\t};\r\n"
			+ "\t\r\n"
			+ "\tthis.subscribeScrollDataListener = function(listener, callback) {\r\n"
			+ "   \tif(callback == undefined) {\r\n"
			+ "    \t\tinova_android_vrvsdk.subscribeScrollDataListener(listener.toString(), '');\r\n"
			+ "    \t} else {\r\n"
			+ "    \t\tinova_android_vrvsdk.subscribeScrollDataListener(listener.toString(), callback.toString());\r\n"
			+ "    \t}\r\n"
			+ "    };\r\n"
			+ "\t\r\n"
			+ "   this.unsubscribeScrollDataListener = function(listener, callback) {\r\n"
			+ "        if(callback == undefined) {\r\n"
			+ "        \tinova_android_vrvsdk.unsubscribeScrollDataListener(listener.toString(), '');\r\n"
			+ "        } else {\r\n"
			+ "        \tinova_android_vrvsdk.unsubscribeScrollDataListener(listener.toString(), callback.toString());\r\n"
			+ "        }\r\n"
			+ "    };\r\n"
			+ "\t\r\n"
			+ "    this.sendScrollDataEvent = function(size, offset) {\r\n"
			+ "        inova_android_vrvsdk.sendScrollDataEvent(size.toString(), offset.toString());\r\n"
			+ "    };\r\n"
			+ "\t\r\n"
			+ "    this.subscribeScrollDataListener = function(listener, callback) {\r\n"
			+ "    if (listener == undefined) {\r\n"
			+ "                return;\r\n"
			+ "            }\r\n"
			+ "\t\r\n"
			+ "    if (thisInstance.listenerExists(listener)) {\r\n"
			+ "    \tthisInstance.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\r\n"
			+ "    \treturn;\r\n"
			+ "    }\r\n"
			+ "\t\r\n"
			+ "    thisInstance.eventListeners.push(listener);\r\n"
			+ "    \tinova_android_vrvsdk.onSubscribeScrollDataListener(callback == undefined ? '' : callback.toString());\r\n"
			+ "    };\r\n"
			+ "\t\r\n"
			+ "    this.unsubscribeScrollDataListener = function(listener, callback) {\r\n"
			+ "    if (listener == undefined) {\r\n"
			+ "    return;\r\n"
			+ "    }\r\n"
			+ "\t\r\n"
			+ "    var arr = thisInstance.eventListeners;\r\n"
			+ "    if (arr == undefined) {\r\n"
			+ "    return;\r\n"
			+ "    }\r\n"
			+ "\t\r\n"
			+ "    for (var i = 0; i < arr.length; i++) {\r\n"
			+ "    \tif (arr[i] === listener) {\r\n"
			+ "    \t\tarr.splice(i, 1);\r\n"
			+ "    \t\tbreak;\r\n"
			+ "    \t}\r\n"
			+ "    }\r\n"
			+ "\t\r\n"
			// call native unsubscribe
			+ "    inova_android_vrvsdk.onUnsubscribeScrollDataListener(callback == undefined ? '' : callback.toString());\r\n"
			+ "    };\r\n"
			+ "\t\r\n"
			+ "   this.listenerExists = function(listener) {\r\n"
			+ "   \tvar arr = thisInstance.eventListeners;\r\n"
			+ "        \tif (arr === undefined || arr.length == 0) {\r\n"
			+ "        \t\treturn false;\r\n"
			+ "        }\r\n"
			+ "\t\r\n"
			+ "        for (var i = 0; i < arr.length; i++) {\r\n"
			+ "        \tif (arr[i] === listener) {\r\n"
			+ "        \t\treturn true;\r\n"
			+ "        \t\t}\r\n"
			+ "        \t}\r\n"
			+ "  \t\t};\r\n"
			+ "\t}\r\n"
			+ "var vrvsdk = new VRVSDKController();\r\n";


	
	//MRAID injection here >>>
	String injectMRAIDController = "function MRAIDController() {\r\n"
                             + "\tvar thisInstance = this;\r\n"
                             + "\t\r\n"
                             + "\tthis.eventListeners = new Array(); // ['event'] = Array(listener1, listener2, ...)\r\n"
                             + "\tthis.eventListenersLength = 0;\r\n"
                             + "\t\r\n"
                             + "\t/**** MRAID methods ****/\r\n"
                             + "\tthis.getState = function() {\r\n"
                             + "\t\treturn inova_android_mraid.getState();\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getVersion = function() {\r\n"
                             + "\t\treturn inova_android_mraid.getVersion();\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getPlacementType = function() {\r\n"
                             + "\t\treturn inova_android_mraid.getPlacementType();\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.isViewable = function() {\r\n"
                             + "\t\treturn inova_android_mraid.isViewable();\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.open = function(url) {\r\n"
                             + "\t\tinova_android_mraid.open(url);\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.close = function() {\r\n"
                             + "\t\tinova_android_mraid.close();\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.useCustomClose = function(useCustom) {\r\n"
                             + "\t\tinova_android_mraid.useCustomClose(useCustom);\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.expand = function() {\r\n"
                             + "\t\tvar countArgs = arguments.length;\r\n"
                             + "\t\tif (countArgs == 0) {\r\n"
                             + "\t\t\tinova_android_mraid.expand();\r\n"
                             + "\t\t} else if (countArgs == 1) {\r\n"
                             + "\t\t\tif (arguments[0] == undefined || arguments[0].length == 0) {\r\n"
                             + "\t\t\t\tinova_android_mraid.expand();\r\n"
                             + "\t\t\t} else {\r\n"
                             + "\t\t\t\tinova_android_mraid.expand(arguments[0]);\r\n"
                             + "\t\t\t}\r\n"
                             + "\t\t} else {\r\n"
                             + "\t\t\tthisInstance.notifyErrorEventListeners(\"Invalid number of arguments\", \"expand\");\r\n"
                             + "\t\t}\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.resize = function() {\r\n"
                             + "\t\tinova_android_mraid.resize();\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getDefaultPosition = function() {\r\n"
                             + "\t\treturn JSON.parse(inova_android_mraid.getDefaultPosition());\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getCurrentPosition = function() {\r\n"
                             + "\t\treturn JSON.parse(inova_android_mraid.getCurrentPosition());\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getMaxSize = function() {\r\n"
                             + "\t\treturn JSON.parse(inova_android_mraid.getMaxSize());\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getScreenSize = function() {\r\n"
                             + "\t\treturn JSON.parse(inova_android_mraid.getScreenSize());\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getExpandProperties = function() {\r\n"
                             + "\t\treturn JSON.parse(inova_android_mraid.getExpandProperties());\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.setExpandProperties = function(properties) {\r\n"
                             + "\t\tinova_android_mraid.setExpandProperties(JSON.stringify(properties));\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getResizeProperties = function() {\r\n"
                             + "\t\treturn JSON.parse(inova_android_mraid.getResizeProperties());\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.setResizeProperties = function(properties) {\r\n"
                             + "\t\tinova_android_mraid.setResizeProperties(JSON.stringify(properties));\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.getOrientationProperties = function() {\r\n"
                             + "\t\treturn JSON.parse(inova_android_mraid.getOrientationProperties());\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.setOrientationProperties = function(properties) {\r\n"
                             + "\t\tinova_android_mraid.setOrientationProperties(JSON.stringify(properties));\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.supports = function(value) {\r\n"
                             + "\t\treturn inova_android_mraid.supports(value);\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.storePicture = function(uri) {\r\n"
                             + "\t\tinova_android_mraid.storePicture(uri);\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.createCalendarEvent = function(parameters) {\r\n"
                             + "\t\tinova_android_mraid.createCalendarEvent(JSON.stringify(parameters));\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.playVideo = function(uri) {\r\n"
                             + "\t\tinova_android_mraid.playVideo(uri);\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\t/**\r\n"
                             + "\t *  @param1 event - string, name of event to listen for\r\n"
                             + "\t *  @param2 listener - function to execute\r\n"
                             + "\t */\r\n"
                             + "\tthis.addEventListener = function(event, listener) {\r\n"
                             + "\t\tif (thisInstance.listenerExists(event, listener)) {\r\n"
                             + "\t\t\tthisInstance.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\r\n"
                             + "\t\t\tinova_android_mraid.onAddEventListener();\r\n"
                             + "\t\t\treturn;\r\n"
                             + "\t\t}\r\n"
                             + "\t\t\r\n"
                             + "\t\tif (thisInstance.eventListeners[event] == undefined) {\r\n"
                             + "\t\t\tthisInstance.eventListeners[event] = new Array();\r\n"
                             + "\t\t\tthisInstance.eventListenersLength++;\r\n"
                             + "\t\t}\r\n"
                             + "\t\t\r\n"
                             + "\t\tthisInstance.eventListeners[event].push(listener);\r\n"
                             + "\t\tinova_android_mraid.onAddEventListener();\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\t/**\r\n"
                             + "\t * If no listener function is specified, then all functions listening to the event will be removed. \r\n"
                             + "\t */\r\n"
                             + "\tthis.removeEventListener = function(event, listener) {\r\n"
                             + "\t\tif (listener == undefined) {\r\n"
                             + "\t\t\tthisInstance.removeAllEventListeners(event);\r\n"
                             + "\t\t\tinova_android_mraid.onRemoveEventListener();\r\n"
                             + "\t\t\treturn;\r\n"
                             + "\t\t}\r\n"
                             + "\t\t\r\n"
                             + "\t\tvar arr = thisInstance.eventListeners[event];\r\n"
                             + "\t\tif (arr == undefined) {\r\n"
                             + "\t\t\tinova_android_mraid.onRemoveEventListener();\r\n"
                             + "\t\t\treturn;\r\n"
                             + "\t\t}\r\n"
                             + "\t\t\r\n"
                             + "\t\tvar removed = false;\r\n"
                             + "\t\tfor (var i = 0; i < arr.length; i++) {\r\n"
                             + "\t\t\tif (arr[i] === listener) {\r\n"
                             + "\t\t\t\tif (arr.length == 1) {\r\n"
                             + "\t\t\t\t\tthisInstance.removeAllEventListeners(event);\r\n"
                             + "\t\t\t\t} else {\r\n"
                             + "\t\t\t\t\tarr.splice(i, 1);\r\n"
                             + "\t\t\t\t}\r\n"
                             + "\t\t\t\tremoved = true;\r\n"
                             + "\t\t\t\tbreak;\r\n"
                             + "\t\t\t}\r\n"
                             + "\t\t}\r\n"
                             + "\t\t\r\n"
                             + "\t\tinova_android_mraid.onRemoveEventListener();\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\t/**** end of MRAID methods ****/\r\n"
                             + "\t\r\n"
                             + "\tthis.removeAllEventListeners = function(event) {\r\n"
                             + "\t\tif (thisInstance.eventListeners.hasOwnProperty(event)) {\r\n"
                             + "\t\t\tdelete this.eventListeners[event];\r\n"
                             + "\t\t\tthisInstance.eventListenersLength--;\r\n"
                             + "\t\t}\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.listenerExists = function(event, listener) {\r\n"
                             + "\t\tvar arr = thisInstance.eventListeners[event];\r\n"
                             + "\t\tif (arr === undefined || arr.length == 0) {\r\n"
                             + "\t\t\treturn false;\r\n"
                             + "\t\t}\r\n"
                             + "\t\t\r\n"
                             + "\t\tfor (var i = 0; i < arr.length; i++) {\r\n"
                             + "\t\t\tif (arr[i] === listener) {\r\n"
                             + "\t\t\t\treturn true;\r\n"
                             + "\t\t\t}\r\n"
                             + "\t\t}\r\n"
                             + "\t};\r\n"
                             + "\t\t\r\n"
                             + "\tthis.notifyEventListeners = function(event, callObject) {\r\n"
                             + "\t\tvar arr = thisInstance.eventListeners[event];\r\n"
                             + "\t\tif (arr === undefined) {\r\n"
                             + "\t\t\treturn;\r\n"
                             + "\t\t}\r\n"
                             + "\t\t\r\n"
                             + "\t\tfor (var i = 0; i < arr.length; i++) {\r\n"
                             + "\t\t\tcallObject.call(arr[i]);\r\n"
                             + "\t\t}\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.notifyReadyEventListeners = function() {\r\n"
                             + "\t\tthisInstance.notifyEventListeners(\"ready\", new function() {\r\n"
                             + "\t\t\tthis.call = function(ref) {\r\n"
                             + "\t\t\t\tref();\r\n"
                             + "\t\t\t};\r\n"
                             + "\t\t});\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.notifyErrorEventListeners = function(message, error) {\r\n"
                             + "\t\tthisInstance.notifyEventListeners(\"error\", new function() {\r\n"
                             + "\t\t\tthis.call = function(ref) {\r\n"
                             + "\t\t\t\tref(message, error);\r\n"
                             + "\t\t\t};\r\n"
                             + "\t\t});\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.notifyStateChangeEventListeners = function(state) {\r\n"
                             + "\t\tthisInstance.notifyEventListeners(\"stateChange\", new function() {\r\n"
                             + "\t\t\tthis.call = function(ref) {\r\n"
                             + "\t\t\t\tref(state);\r\n"
                             + "\t\t\t};\r\n"
                             + "\t\t});\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.notifyViewableChangeEventListeners = function(onScreen) {\r\n"
                             + "\t\tthisInstance.notifyEventListeners(\"viewableChange\", new function() {\r\n"
                             + "\t\t\tthis.call = function(ref) {\r\n"
                             + "\t\t\t\tref(onScreen);\r\n"
                             + "\t\t\t};\r\n"
                             + "\t\t});\r\n"
                             + "\t};\r\n"
                             + "\t\r\n"
                             + "\tthis.notifySizeChangeEventListeners = function(width, height) {\r\n"
                             + "\t\tthisInstance.notifyEventListeners(\"sizeChange\", new function() {\r\n"
                             + "\t\t\tthis.call = function(ref) {\r\n"
                             + "\t\t\t\tref(width, height);\r\n"
                             + "\t\t\t};\r\n"
                             + "\t\t});\r\n"
                             + "\t};\r\n"
                             + "}\r\n"
                             + "var mraid = new MRAIDController();";

	/**
	 * Sets this view, and its direct parent when there is one, to fully transparent or to opaque
	 * white, then records the choice. From API 11 on, both branches switch the view to a software
	 * layer.
	 */
	private void applyBackgroundTransparency(boolean makeTransparent) {
		if (makeTransparent) {
			setBackgroundColor(0x00000000); // transparent color
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
			
			View parent = (View)getParent();
			if (parent != null) {
				parent.setBackgroundColor(0x00000000); // transparent color
			}
		} else {
			setBackgroundColor(0xffffffff); // opaque white color
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
			
			View parent = (View)getParent();
			if (parent != null) {
				parent.setBackgroundColor(0xffffffff); // opaque white color
			}
		}
		
		// Recorded last, so setBackgroundTransparent sees the state that was just applied.
		transparentBackground = makeTransparent;
	}
}
