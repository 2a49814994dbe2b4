/*
 * Shows ad HTML in a WebView with a bridge script injected into every page it builds, and keeps
 * its own back/forward history. Content arrives either directly through loadDataWithBaseURL or by
 * URL through navigateTo, which downloads the page with an HttpFetchTask and loads the text with
 * the script added; a failed download shows a built-in error page without the script. Each
 * finished page is reported to onPageLoaded and appended to the history unless the load was itself
 * a history move. Each new direct load or fetch cancels the previous download, and destroy cancels
 * the last.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.internal.video.VideoWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MraidWebView extends VideoWebView implements MraidWebViewClient.PageFinishedListener {
	
	/**
	 * URLs of finished pages in load order; entries after historyIndex form the forward part and
	 * are dropped when a new page is recorded from an earlier position. Position 0 is treated as
	 * the content last given as data.
	 */
	private ArrayList<String> history = new ArrayList<String>();
	
	// history: the index of current page
	private int historyIndex = -1;
	
	// set while moving through the history, so the loaded page is not added to it again
	private boolean restoringHistory = false;
	/**
	 * Raw markup last passed to loadDataWithBaseURL, before the script is added; going back to
	 * position 0 reloads it instead of fetching anything.
	 */
	private String lastData;
	
	/**
	 * Placed at the start of the script block, ahead of the vrvsdk and mraid objects, for every
	 * page built by loadWithScript after this call; a page already shown keeps its old script.
	 */
	public void setInjectedJs(String injectedJs) {
		this.injectedJs = injectedJs;
	}

	/**
	 * First non-null base or target URL seen; once set it never changes, and goBack or goForward
	 * use it as both base and history URL when reloading lastData.
	 */
	private String baseUrl = null;
	private String injectedJs;

	/**
	 * The single download in flight, or null; replaced by startFetch and cleared by cancelFetch.
	 */
	private HttpFetchTask fetchTask = null;

	/**
	 * Held weakly so this view does not keep its client or size listener alive; both can become
	 * null once collected.
	 */
	private WeakReference<WebViewClient> client = new WeakReference<WebViewClient>(null);
	private WeakReference<SizeListener> sizeListener = new WeakReference<SizeListener>(null);

	public MraidWebView(Activity activity) {
		super(activity);
	}

	private MraidWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private MraidWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void destroy() {
		// Cancelling first keeps a download that finishes after destroy from loading into the
		// destroyed view.
		cancelFetch();

		super.destroy();
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	/**
	 * cancel(true) may interrupt the worker; since HttpFetchTask checks isCancelled before calling
	 * back, a cancelled download never reaches FetchResultHandler.
	 */
	private void cancelFetch() {
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
	}

	@SuppressLint("NewApi")
	private void startFetch(String url) {
		cancelFetch();

		fetchTask = new HttpFetchTask(new FetchResultHandler(), url);

		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor; the
		// thread pool lets this fetch start without waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			fetchTask.execute();
		}
	}

	private void setBaseUrlIfUnset(String baseUrl) {
		if (this.baseUrl == null && baseUrl != null) {
			this.baseUrl = baseUrl;
		}
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		cancelFetch();
		lastData = data;
		loadWithScript(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * Builds one script element holding, in order, the injected script, the vrvsdk object and the
	 * mraid object, then puts it into the page. Downloaded content also comes through here, so
	 * every page except the error page gets the same script.
	 */
	private void loadWithScript(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		setBaseUrlIfUnset(baseUrl);

		StringBuilder sb = new StringBuilder();
		sb.append("<script type=\"text/javascript\">");

		if (!TextUtils.isEmpty(injectedJs)) {
			sb.append(injectedJs);
		}

		// vrvsdk forwards canOpen, share and scheduleLocalNotification to inova_android_vrvsdk,
		// passing a callback as its source text or '' when none is given, and dates as UTC
		// strings; executeCallback rebuilds a function from such text and calls it with the parsed
		// JSON.
		sb.append("function VRVSDKController() {\r\n" +
				  "	\r\n" +
				  "	this.executeCallback = function(sJson, sCallback) {\r\n" +
				  "		var json = JSON.parse(sJson);\r\n" +
				  "		var callback = new Function('return ' + sCallback + ';')();\r\n" +
				  "		callback(json);\r\n" +
				  "	}\r\n" +
				  "	\r\n" +
				  "	this.canOpen = function(url, callback) {\r\n" +
				  "		if (callback == undefined) {\r\n" +
				  "			inova_android_vrvsdk.canOpen(url, '');\r\n" +
				  "		} else {\r\n" +
				  "			inova_android_vrvsdk.canOpen(url, callback.toString());\r\n" +
				  "		}\r\n" +
				  "	}\r\n" +
				  "	\r\n" +
				  "	this.share = function(service, text, url, imageUrl, callback) {\r\n" +
				  "		if (callback == undefined) {\r\n" +
				  "			inova_android_vrvsdk.share(service, text, url, imageUrl, '');\r\n" +
				  "		} else {\r\n" +
				  "			inova_android_vrvsdk.share(service, text, url, imageUrl, callback.toString());\r\n" +
				  "		}\r\n" +
				  "	}\r\n" +
				  "	\r\n" +
				  "	this.scheduleLocalNotification = function(text, date, callback) {\r\n" +
				  "		if (callback == undefined) {\r\n" +
				  "			inova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), '');\r\n" +
				  "		} else {\r\n" +
				  "			inova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), callback.toString());\r\n" +
				  "		}\r\n" +
				  "	}\r\n" +
				  "}\r\n" +
				  "var vrvsdk = new VRVSDKController();");

		// mraid forwards getters and actions to inova_android_mraid, parsing the JSON strings
		// returned for positions, sizes and properties and stringifying objects it sends.
		// Listeners are kept per event name, and eventListenersLength counts names that have a
		// listener array. addEventListener and removeEventListener end with onAddEventListener or
		// onRemoveEventListener on every path, even when nothing changed; a duplicate add fires
		// the error listeners instead. Each notify function calls every listener of its event with
		// that event's arguments, and expand with more than one argument reports an error.
		sb.append("function MRAIDController() {\r\n" +
				  "	var thisInstance = this;\r\n" + 
				  "	\r\n" +
				  "	this.eventListeners = new Array(); // ['event'] = Array(listener1, listener2, ...)\r\n" + 
				  "	this.eventListenersLength = 0;\r\n" +
				  "	\r\n" +
				  "	/**** MRAID methods ****/\r\n" +
				  "	this.getState = function() {\r\n" +
				  "		return inova_android_mraid.getState();\r\n" +
				  "	};\r\n" + 
				  "	\r\n" +
				  "	this.getVersion = function() {\r\n" +
				  "		return inova_android_mraid.getVersion();\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.getPlacementType = function() {\r\n" +
				  "		return inova_android_mraid.getPlacementType();\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.isViewable = function() {\r\n" +
				  "		return inova_android_mraid.isViewable();\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.open = function(url) {\r\n" +
				  "		inova_android_mraid.open(url);\r\n" +
				  "	};\r\n" +		
				  "	\r\n" +
				  "	this.close = function() {\r\n" +
				  "		inova_android_mraid.close();\r\n" +
				  "	};\r\n" + 
				  "	\r\n" +
				  "	this.useCustomClose = function(useCustom) {\r\n" +
				  "		inova_android_mraid.useCustomClose(useCustom);\r\n" +
				  "	};\r\n" + 
				  "	\r\n" +
				  "	this.expand = function() {\r\n" +
				  "		var countArgs = arguments.length;\r\n" +
				  "		if (countArgs == 0) {\r\n" +
				  "			inova_android_mraid.expand();\r\n" +
				  "		} else if (countArgs == 1) {\r\n" +
				  "			if (arguments[0] == undefined || arguments[0].length == 0) {\r\n" +
				  "				inova_android_mraid.expand();\r\n" +
				  "			} else {\r\n" +
				  "				inova_android_mraid.expand(arguments[0]);\r\n" +
				  "			}\r\n" +
				  "		} else {\r\n" +
				  "			thisInstance.notifyErrorEventListeners(\"Invalid number of arguments\", \"expand\");\r\n" +
				  "		}\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.resize = function() {\r\n" +
				  "		inova_android_mraid.resize();\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.getDefaultPosition = function() {\r\n" + 
				  "		return JSON.parse(inova_android_mraid.getDefaultPosition());\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.getCurrentPosition = function() {\r\n" + 
				  "		return JSON.parse(inova_android_mraid.getCurrentPosition());\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.getMaxSize = function() {\r\n" +
				  "		return JSON.parse(inova_android_mraid.getMaxSize());\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.getScreenSize = function() {\r\n" +
				  "		return JSON.parse(inova_android_mraid.getScreenSize());\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.getExpandProperties = function() {\r\n" +
				  "		return JSON.parse(inova_android_mraid.getExpandProperties());\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.setExpandProperties = function(properties) {\r\n" + 
				  "		inova_android_mraid.setExpandProperties(JSON.stringify(properties));\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.getResizeProperties = function() {\r\n" +
				  "		return JSON.parse(inova_android_mraid.getResizeProperties());\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.setResizeProperties = function(properties) {\r\n" +
				  "		inova_android_mraid.setResizeProperties(JSON.stringify(properties));\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.getOrientationProperties = function() {\r\n" +
				  "		return JSON.parse(inova_android_mraid.getOrientationProperties());\r\n" +
				  "	};\r\n" + 
				  "	\r\n" +
				  "	this.setOrientationProperties = function(properties) {\r\n" +
				  "		inova_android_mraid.setOrientationProperties(JSON.stringify(properties));\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.supports = function(value) {\r\n" +
				  "		return inova_android_mraid.supports(value);\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.storePicture = function(uri) {\r\n" +
				  "		inova_android_mraid.storePicture(uri);\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.createCalendarEvent = function(parameters) {\r\n" +
				  "		inova_android_mraid.createCalendarEvent(JSON.stringify(parameters));\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.playVideo = function(uri) {\r\n" +
				  "		inova_android_mraid.playVideo(uri);\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	/**\r\n" +
				  "	 *  @param1 event - string, name of event to listen for\r\n" + 
				  "	 *  @param2 listener - function to execute\r\n" + 
				  "	 */\r\n" +
				  "	this.addEventListener = function(event, listener) {\r\n" +
				  "		if (thisInstance.listenerExists(event, listener)) {\r\n" +
				  "			thisInstance.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\r\n" +
				  "			inova_android_mraid.onAddEventListener();\r\n" +
				  "			return;\r\n" +
				  "		}\r\n" +
				  "		\r\n" +
				  "		if (thisInstance.eventListeners[event] == undefined) {\r\n" +
				  "			thisInstance.eventListeners[event] = new Array();\r\n" +
				  "			thisInstance.eventListenersLength++;\r\n" +
				  "		}\r\n" +
				  "		\r\n" +
				  "		thisInstance.eventListeners[event].push(listener);\r\n" +
				  "		inova_android_mraid.onAddEventListener();\r\n" +
				  "	};\r\n" +
				  "	\r\n" + 
				  "	/**\r\n" + 
				  "	 * If no listener function is specified, then all functions listening to the event will be removed. \r\n" +
				  "	 */\r\n" +
				  "	this.removeEventListener = function(event, listener) {\r\n" +
				  "		if (listener == undefined) {\r\n" +
				  "			thisInstance.removeAllEventListeners(event);\r\n" +
				  "			inova_android_mraid.onRemoveEventListener();\r\n" +
				  "			return;\r\n" +
				  "		}\r\n" +
				  "		\r\n" +
				  "		var arr = thisInstance.eventListeners[event];\r\n" + 
				  "		if (arr == undefined) {\r\n" +
				  "			inova_android_mraid.onRemoveEventListener();\r\n" +
				  "			return;\r\n" +
				  "		}\r\n" +
				  "		\r\n" +
				  "		var removed = false;\r\n" + 
				  "		for (var i = 0; i < arr.length; i++) {\r\n" + 
				  "			if (arr[i] === listener) {\r\n" + 
				  "				if (arr.length == 1) {\r\n" + 
				  "					thisInstance.removeAllEventListeners(event);\r\n" + 
				  "				} else {\r\n" + 
				  "					arr.splice(i, 1);\r\n" + 
				  "				}\r\n" + 
				  "				removed = true;\r\n" + 
				  "				break;\r\n" + 
				  "			}\r\n" + 
				  "		}\r\n" +
				  "		\r\n" +
				  "		inova_android_mraid.onRemoveEventListener();\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	/**** end of MRAID methods ****/\r\n" +
				  "	\r\n" +
				  "	this.removeAllEventListeners = function(event) {\r\n" +
				  "		if (thisInstance.eventListeners.hasOwnProperty(event)) {\r\n" +
				  "			delete this.eventListeners[event];\r\n" +
				  "			thisInstance.eventListenersLength--;\r\n" +
				  "		}\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.listenerExists = function(event, listener) {\r\n" +
				  "		var arr = thisInstance.eventListeners[event];\r\n" +
				  "		if (arr === undefined || arr.length == 0) {\r\n" +
				  "			return false;\r\n" +
				  "		}\r\n" +
				  "		\r\n" +
				  "		for (var i = 0; i < arr.length; i++) {\r\n" +
				  "			if (arr[i] === listener) {\r\n" +
				  "				return true;\r\n" +
				  "			}\r\n" +
				  "		}\r\n" +
				  "	};\r\n" +
				  "		\r\n" +
				  "	this.notifyEventListeners = function(event, callObject) {\r\n" +
				  "		var arr = thisInstance.eventListeners[event];\r\n" +
				  "		if (arr === undefined) {\r\n" +
				  "			return;\r\n" +
				  "		}\r\n" +
				  "		\r\n" +
				  "		for (var i = 0; i < arr.length; i++) {\r\n" +
				  "			callObject.call(arr[i]);\r\n" +
				  "		}\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.notifyReadyEventListeners = function() {\r\n" +
				  "		thisInstance.notifyEventListeners(\"ready\", new function() {\r\n" +
				  "			this.call = function(ref) {\r\n" +
				  "				ref();\r\n" +
				  "			};\r\n" +
				  "		});\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.notifyErrorEventListeners = function(message, error) {\r\n" +
				  "		thisInstance.notifyEventListeners(\"error\", new function() {\r\n" +
				  "			this.call = function(ref) {\r\n" +
				  "				ref(message, error);\r\n" +
				  "			};\r\n" +
				  "		});\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.notifyStateChangeEventListeners = function(state) {\r\n" + 
				  "		thisInstance.notifyEventListeners(\"stateChange\", new function() {\r\n" +
				  "			this.call = function(ref) {\r\n" +
				  "				ref(state);\r\n" +
				  "			};\r\n" +
				  "		});\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.notifyViewableChangeEventListeners = function(onScreen) {\r\n" +
				  "		thisInstance.notifyEventListeners(\"viewableChange\", new function() {\r\n" +
				  "			this.call = function(ref) {\r\n" +
				  "				ref(onScreen);\r\n" +
				  "			};\r\n" +
				  "		});\r\n" +
				  "	};\r\n" +
				  "	\r\n" +
				  "	this.notifySizeChangeEventListeners = function(width, height) {\r\n" +
				  "		thisInstance.notifyEventListeners(\"sizeChange\", new function() {\r\n" +
				  "			this.call = function(ref) {\r\n" +
				  "				ref(width, height);\r\n" +
				  "			};\r\n" +
				  "		});\r\n" +
				  "	};\r\n" +
				  "}\r\n" +
				  "var mraid = new MRAIDController();");

		sb.append("</script>");

		AdLog.debug("MRAID injecting javascript");
		String contentString;
		// A full document gets the script after its first head tag, or in a new head right after
		// its html tag. A fragment is wrapped in a minimal HTML5 page with the script in its head.
		Matcher html = Pattern.compile("(?i)<html(\\s[^>]*)?>").matcher(data);
		if (html.find()) {
			Matcher head = Pattern.compile("(?i)<head(\\s[^>]*)?>").matcher(data);
			contentString = head.find()
					? data.substring(0, head.end()) + sb.toString() + data.substring(head.end())
					: data.substring(0, html.end()) + "<head>" + sb.toString() + "</head>" + data.substring(html.end());
		} else {
			contentString =
					"<!DOCTYPE html>"
					+ "<html><head>"
					+ sb.toString()
					+ "</head><body>"
					+ data
					+ "</body></html>";
		}

		// Uses the baseUrl argument rather than the stored field, so relative links resolve
		// against the URL this content came from.
		super.loadDataWithBaseURL(baseUrl, contentString, mimeType, encoding, historyUrl);
	}

	/**
	 * Loads markup unchanged, without the script; in this class only the error page goes this way.
	 * A null base leaves the stored baseUrl as it was.
	 */
	private void loadDirect(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		setBaseUrlIfUnset(baseUrl);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * Null is ignored. "about:blank" is not downloaded: it becomes empty content, which
	 * loadWithScript wraps into a minimal page that still carries the script, and it replaces
	 * lastData. Any other URL is fetched in the background, and the screen does not change until
	 * the download completes.
	 */
	public void navigateTo(String url) {
		if (url == null) {
			return;
		}

		if (url.equals("about:blank")) {
			loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			return;
		}

		setBaseUrlIfUnset(url);
		startFetch(url);
	}
	
	/**
	 * Reloading the last page while at the end adds nothing: with [A,B] at index 1, another load
	 * of B returns early. Otherwise the index moves on one and every entry from there to the end
	 * is dropped before appending: with [A,B,C] at index 0, loading D sets index 1, removes C then
	 * B, and gives [A,D].
	 */
	private void addToHistory(String url) {
		int size = history.size();
		
		if (size > 0 && historyIndex == size - 1 && url.equals(history.get(size - 1))) {
			return;
		}
		
		historyIndex++;		
		
		// drop the entries from the new position onwards before adding the url
		int arrSize = history.size();
		if (historyIndex != arrSize) {
			// Removing from the end downward keeps the lower indices valid while the loop runs.
			for (int i = arrSize - 1; i >= historyIndex; i--) {
				AdLog.debug("remove item from history list - pos:" + i);
				history.remove(i);
			}
		}
		
		history.add(url);
	}
	
	/**
	 * Index 0 is the oldest entry, so a step back needs an index of at least 1; goBack relies on
	 * this being checked first.
	 */
	public boolean canGoBack() {
		return (historyIndex > 0);
	}
	
	public boolean canGoForward() {
		return (historyIndex + 1 < history.size());
	}
	
	/**
	 * Moves the index before loading and sets restoringHistory so the next onPageLoaded leaves the
	 * list alone. Position 0 reloads lastData with baseUrl instead of fetching history.get(0); any
	 * other position is downloaded again. history.get is reached without a bounds check, so
	 * canGoBack() must be true.
	 */
	public void goBack() {
		historyIndex--;
		final String url = history.get(historyIndex);
		restoringHistory = true;
		
		if (historyIndex == 0) {
			AdLog.debug("goBack to pos:" + historyIndex + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, lastData, "text/html", "utf-8", baseUrl);
		} else {
			AdLog.debug("goBack to pos:" + historyIndex + " url:" + url);
			startFetch(url);
		}
	}
	
	/**
	 * Same steps as goBack one position forward; canGoForward() must be true, since history.get is
	 * reached without a bounds check.
	 */
	public void goForward() {
		historyIndex++;
		final String url = history.get(historyIndex);
		restoringHistory = true;
		
		if (historyIndex == 0) {
			AdLog.debug("goForward to pos:" + historyIndex + " - show currentad_html");
			loadDataWithBaseURL(baseUrl, lastData, "text/html", "utf-8", baseUrl);
		} else {
			AdLog.debug("goForward to pos:" + historyIndex + " url:" + url);
			startFetch(url);	
		}
	}

	public WebViewClient getClient() {
		return client.get();
	}

	@Override
	protected void onWebViewClientSet(WebViewClient client) {
		super.onWebViewClientSet(client);
		
		this.client = new WeakReference<WebViewClient>(client);
		((MraidWebViewClient) client).setListener(new WeakReference<MraidWebViewClient.PageFinishedListener>(this));
	}

	@Override
	public void onPageLoaded(WebView view, String url) {
		if (!restoringHistory) {
			addToHistory(url);
		} else {
			restoringHistory = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// Forwards the change only while the listener given to setSizeListener is still reachable;
		// w and h are the new size, ow and oh the old one.
		super.onSizeChanged(w, h, ow, oh);

		SizeListener listener = sizeListener.get();
		if (listener != null) {
			listener.onWebViewSizeChanged(w, h, ow, oh);
		}
	}

	/**
	 * The caller supplies the weak reference, so it must keep the listener alive itself to keep
	 * getting size changes.
	 */
	public void setSizeListener(WeakReference<SizeListener> listener) {
		sizeListener = listener;
	}

	public interface SizeListener {
		void onWebViewSizeChanged(int w, int h, int ow, int oh);
	}

	/**
	 * Called on the main thread when a download ends. Success loads the text with the script,
	 * using the fetched URL as both base and history URL; unlike loadDataWithBaseURL, it neither
	 * changes lastData nor cancels anything.
	 */
	private class FetchResultHandler implements HttpFetchTask.FetchCallback {
		@Override
		public void onSuccess(String url, String content) {
			loadWithScript(url, content, "text/html", "UTF-8", url);
		}

		@Override
		public void onError(String url) {
			final String template =
				"<!DOCTYPE html>\r\n" +
				"<html>\r\n" +
				"<head>\r\n" +
				"	<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\r\n" +
				"	<title>Webpage not available</title>\r\n" +
				"	<style type=\"text/css\">\r\n" +
				"		body { margin-top: 0px; padding-top: 0px; }\r\n" +
				"		h2   { margin-top: 5px; padding-top: 0px; }\r\n" +
				"	</style>\r\n" +
				"</head>\r\n" +
				"<body>\r\n" +
				"	<h2>Webpage not available</h2>\r\n" +
				"	<p>The webpage at <a href=\"###URL###\">###URL###</a> might be temporarily down or it may have moved permanently to a new web address.</p>\r\n" +
				"	<p><b>Suggestions:</b></p>\r\n" +
				"	<ul>\r\n" +
				"		<li>Make sure you have a data connection</li>\r\n" +
				"		<li>Reload this webpage later</li>\r\n" +
				"		<li>Check the address you entered</li>\r\n" +
				"	</ul>\r\n" +
				"</body>\r\n" +
				"</html>";

			// The URL is HTML-escaped before going into both the href and the link text, so
			// "a?x=1&y=<2>" shows as typed instead of breaking the markup.
			String page = template.replace("###URL###", TextUtils.htmlEncode(url));
			
			loadDirect(null, page, "text/html", "UTF-8", null);
		}
	}
}
