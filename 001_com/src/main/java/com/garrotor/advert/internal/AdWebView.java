/*
 * Loads ad HTML into a WebView after injecting a script block, keeps its own URL history, and
 * holds back some touches. loadDataWithBaseURL and FetchCallback both go through loadHtml, which
 * builds the injected page in BackgroundTasks and passes the result to WebView's own loader.
 * openUrl downloads pages with UrlFetchTask, and a failed download shows an error template without
 * the scripts. attachClient registers this view with the MraidWebViewClient, whose page-finished
 * events feed onPageLoaded and so the history.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.garrotor.advert.BackgroundTasks;
import com.garrotor.advert.R;
import com.garrotor.advert.internal.MraidWebViewClient.PageFinishedListener;
import com.garrotor.advert.internal.UrlFetchTask.FetchResultListener;
import com.garrotor.advert.internal.mraid.Position;
import com.garrotor.advert.internal.webview.BaseWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shows a web view on a given activity */
public class AdWebView extends BaseWebView implements PageFinishedListener {

	/**
	 * Called from onSizeChanged with the new and old sizes; the listener is held only weakly.
	 */
	public interface SizeChangeListener {
		public void onViewSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}

	/**
	 * URLs reported as finished; historyIndex is the current entry, or -1 while the list is empty.
	 */
	private final ArrayList<String> history = new ArrayList<>();
	private int historyIndex = -1;
	/**
	 * Set by goBack and goForward so that the page they load is not recorded as a new entry.
	 */
	private boolean navigatingBack = false;

	/**
	 * The first non-null base or opened URL; goBack reuses it when it returns to the first entry.
	 */
	private String baseUrl = null;
	private String environmentInfo;
	/**
	 * The raw HTML before injection, reloaded when history returns to index 0.
	 */
	private String lastData;
	/**
	 * At most one download is pending; a new fetch or load cancels the old one.
	 */
	private UrlFetchTask fetchTask = null;
	/**
	 * Weak references, so this view keeps none of these objects alive and get() may return null.
	 */
	private WeakReference<WebViewClient> clientRef = new WeakReference<>(null);
	private WeakReference<SizeChangeListener> sizeListener = new WeakReference<>(null);
	private WeakReference<MraidController> mraidBridgeRef = new WeakReference<>(null);
	/**
	 * Zone positions are relative to the controller's current position; touches inside a zone are
	 * held back.
	 */
	private List<ElementBounds> touchIgnoreZones;

	public AdWebView(Activity activityContext) {
		super(activityContext);
	}
	
	public void setMraidBridge(MraidController mraidBridge) {
		mraidBridgeRef = new WeakReference<>(mraidBridge);
	}
	
	public void setEnvironmentInfo(String environmentInfo) {
		this.environmentInfo = environmentInfo;
	}

	public void setTouchIgnoreZones(List<ElementBounds> elements) {
		this.touchIgnoreZones = elements;
	}

	/**
	 * Notifies the ad's visibility change listeners that it is no longer visible before destroying.
	 */
	@Override
	public void destroy() {
		String visible = JsonResponses.visibilityToJson(false);
		// The false visibility JSON goes to the page's listeners before the load is cancelled and
		// the view is destroyed.
		loadUrl(String.format("javascript:vrvsdk.executeVisibilityChangeListeners('%s');", visible));

		cancelLoad();
		super.destroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Filtering runs only when zones are set and the controller still exists; otherwise
		// touches pass through unchanged.
		if (touchIgnoreZones != null && !touchIgnoreZones.isEmpty()) {
			MraidController controller = (mraidBridgeRef == null) ? null :
					(mraidBridgeRef.get() == null ? null : mraidBridgeRef.get());
			if (controller == null) {
				return super.dispatchTouchEvent(ev);
			}

			// The content view's on-screen rectangle gives the offset that turns raw screen
			// coordinates into window coordinates.
			View contentRoot = ((Activity) getActivityContext()).getWindow().getDecorView().findViewById(android.R.id.content);
			Rect bounds = new Rect();

			contentRoot.getGlobalVisibleRect(bounds);

			int actionBarHeight = 0;

			boolean isActionBarVisible = false;
			if (getActivityContext() instanceof Activity && ((Activity) getActivityContext()).getActionBar() != null) {
				isActionBarVisible = ((Activity) getActivityContext()).getActionBar().isShowing();
			}
			// This check runs second, so when a support action bar exists, its visibility decides.
			if (getActivityContext() instanceof AppCompatActivity && ((AppCompatActivity) getActivityContext()).getSupportActionBar() != null) {
				isActionBarVisible = ((AppCompatActivity) getActivityContext()).getSupportActionBar().isShowing();
			}

			if (isActionBarVisible) {
				// The theme's actionBarSize is read in pixels, and the TypedArray is recycled
				// after use.
				TypedArray actionBarHeightStyled = getActivityContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
				actionBarHeight = (int)actionBarHeightStyled.getDimension(0, 0);
				actionBarHeightStyled.recycle();
			}

			int windowOffsetLeft = bounds.left;
			// Example: content top 200 px and action bar 56 px give an offset of 144, so raw Y 300
			// becomes 156 px before AdUtils.pxToDp.
			int windowOffsetTop =  bounds.top - actionBarHeight;
			float touchX = AdUtils.pxToDp(getContext(), (int)ev.getRawX() - windowOffsetLeft);
			float touchY = AdUtils.pxToDp(getContext(), (int)ev.getRawY() - windowOffsetTop);

			Position position = controller.getDefaultPosition();
			int xLowerBound = position.getX();
			int yLowerBound = position.getY();
			int xUpperBound = xLowerBound + position.getWidth();
			// The bounds are half-open: a touch at exactly x + width is outside.
			int yUpperBound = yLowerBound + position.getHeight();

			// Touches inside the default ad area are dispatched normally.
			if (touchX >= xLowerBound && touchX < xUpperBound && touchY >= yLowerBound && touchY < yUpperBound) {
				return super.dispatchTouchEvent(ev);
			}

			Position currentPosition = controller.getCurrentPosition();
			int currentLeft = currentPosition.getX();
			int currentTop = currentPosition.getY();

			for (int i = 0, n = touchIgnoreZones.size(); i < n; i++) {
				ElementBounds element = touchIgnoreZones.get(i);

				// Zone bounds are moved by the current position; for example, current left 10 with
				// zone x 20 and width 30 gives the range [30, 60).
				int updatedXLowerBound = element.getPosition().x + currentLeft;
				int updatedYLowerBound = element.getPosition().y + currentTop;
				int updatedXUpperBound = updatedXLowerBound + element.getSize().getWidth();
				int updatedYUpperBound = updatedYLowerBound + element.getSize().getHeight();

				if (touchX < updatedXLowerBound || touchX >= updatedXUpperBound || touchY < updatedYLowerBound
						|| touchY >= updatedYUpperBound) {
					continue;
				}

				// A touch inside a zone is reported as not handled and never reaches the page.
				return false;
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	private void cancelLoad() {
		// A cancelled task drops its result in deliverResult, so a stale download never replaces
		// newer content.
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
	}

	@SuppressLint("NewApi")
	private void fetchUrl(String url) {
		cancelLoad();
		fetchTask = new UrlFetchTask(new FetchCallback(), url);

		try {
			// If scheduling throws, deliverResult(null) shows the error page through
			// onFetchFailed.
			fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Throwable t) {
			// Report the failure through the regular result path.
			fetchTask.deliverResult(null);
		}
	}

	private void setBaseUrlIfUnset(String baseUrl) {
		// The first non-null value wins, and later calls are ignored.
		if (this.baseUrl == null && baseUrl != null) {
			this.baseUrl = baseUrl;
		}
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
		// Keep track of the last loaded data (shows content after reaching start of history).
		cancelLoad();
		// Stored before injection, so reloading it injects the scripts again instead of stacking
		// two script blocks.
		lastData = data;
		loadHtml(baseUrl, data, mimeType, encoding, failUrl);
	}

	private void loadHtml(final String baseUrl, final String data, final String mimeType, final String encoding, final String failUrl) {
		// The script block is environmentInfo followed by both raw controller scripts; the scripts
		// are left out when there is no context.
		setBaseUrlIfUnset(baseUrl);

		final Context context = getContext();
		new BackgroundTasks().fetchAsync(new BackgroundTasks.ResultProvider<String>() {

			@Override
			public String compute() {
				String template = data;
				StringBuilder injectionScript = new StringBuilder();

				injectionScript.append("<script type=\"text/javascript\">");

				if (!TextUtils.isEmpty(environmentInfo)) {
					injectionScript.append(environmentInfo);
				}

				if (context != null) {
					injectionScript.append(AdUtils.readRawResource(context, R.raw.vrvsdk_controller));
					injectionScript.append(AdUtils.readRawResource(context, R.raw.mraid_controller));
				}

				injectionScript.append("</script>");

				String htmlPage;

				// A full document gets the script after its first head tag, or in a new head right
				// after its html tag.
				Matcher html = Pattern.compile("(?i)<html(\\s[^>]*)?>").matcher(template);
				// The patterns need whitespace or '>' after the tag name, so "<header>" is not
				// taken for a head tag. Example: "<html lang=en><body>x" has no head, so it
				// becomes "<html lang=en><head>SCRIPT</head><body>x".
				if (html.find()) {
					// Add the script right into the HTML
					Matcher head = Pattern.compile("(?i)<head(\\s[^>]*)?>").matcher(template);
					htmlPage = head.find()
							? template.substring(0, head.end()) + injectionScript.toString() + template.substring(head.end())
							: template.substring(0, html.end()) + "<head>" + injectionScript.toString() + "</head>" + template.substring(html.end());
				} else {
					// Wrap the content into standard HTML and add the script.
					htmlPage = "<!DOCTYPE html><html><head>" + injectionScript.toString() + "</head><body>" + template + "</body></html>";
				}

				return htmlPage;
			}

			@Override
			public void onResult(@Nullable String result) {
				try {
					// Calls WebView's loader directly: the override would cancel fetches and store
					// the injected HTML as lastData.
					AdWebView.super.loadDataWithBaseURL(baseUrl, result, mimeType, encoding, failUrl);
				} catch (Throwable t) {
					// Failures of the underlying WebView are ignored.
				}
			}

		});
	}

	/**
	 * Loads the content as given, without script injection.
	 */
	private void loadDataDirect(final String baseUrl, final String data, final String mimeType, final String encoding, final String failUrl) {
		setBaseUrlIfUnset(baseUrl);

		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
	}

	public void openUrl(String url) {
		// A null URL is ignored; "about:blank" loads an empty document through the normal path,
		// which also resets lastData to empty.
		if (url == null) {
			return;
		}

		if (url.equals("about:blank")) {
			loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
		} else {
			setBaseUrlIfUnset(url);
			fetchUrl(url);
		}
	}

	private void recordHistory(String url) {
		// Example: history [A,B,C] at index 0 and new URL D: the index becomes 1, C and B are
		// removed, and D is added, giving [A,D]. A URL equal to the last entry is skipped only
		// while the index is at the end.
		int historySize = history.size();

		if (historySize > 0 && historyIndex == historySize - 1) {
			// Suppress duplicate URLs
			if (url.equals(history.get(historySize - 1))) {
				return;
			}
		}

		historyIndex += 1;

		int currentHistorySize = history.size();

		if (historyIndex != currentHistorySize) {
			// For each element from the new index on, remove from history.
			// Descending order keeps the remaining indices valid while the list shrinks.
			for (int i = currentHistorySize - 1; i >= historyIndex; i--) {
				history.remove(i);
			}
		}

		history.add(url);
	}

	// Indicates whether webview can go back to a previous page in history.
	@Override
	public boolean canGoBack() {
		return historyIndex > 0;
	}

	// Indicates whether webview can go forward to a next page in history.
	@Override
	public boolean canGoForward() {
		return historyIndex + 1 < history.size();
	}

	// Go back to a previous page in history.
	@Override
	public void goBack() {
		// Callers must check canGoBack first. Index 0 reloads lastData under baseUrl, and later
		// entries are downloaded again.
		historyIndex -= 1;

		String navigateTo = history.get(historyIndex);
		navigatingBack = true;

		if (historyIndex == 0) {
			loadDataWithBaseURL(baseUrl, lastData, "text/html", "utf-8", baseUrl);
		} else {
			fetchUrl(navigateTo);
		}
	}

	// Go forward to a next page in history.
	@Override
	public void goForward() {
		// Callers must check canGoForward first, or history.get throws.
		historyIndex += 1;

		String navigateTo = history.get(historyIndex);
		navigatingBack = true;

		if (historyIndex == 0) {
			loadDataWithBaseURL(baseUrl, lastData, "text/html", "utf-8", baseUrl);
		} else {
			fetchUrl(navigateTo);
		}
	}

	// Property to retrieve VerveWebViewClient;
	public WebViewClient getVerveWebViewClient() {
		// Returns null once the client has been garbage collected.
		return clientRef.get();
	}

	@Override
	protected void attachClient(WebViewClient client) {
		super.attachClient(client);

		// set a weak reference to VerveWebViewClient
		clientRef = new WeakReference<>(client);

		// Every client attached here must be an MraidWebViewClient, or the cast throws.
		MraidWebViewClient mraidClient = (MraidWebViewClient) client;

		mraidClient.setPageListener(new WeakReference<PageFinishedListener>(this));
	}

	@Override
	public void onPageLoaded(WebView webView, String url) {
		// Only page loads that history navigation did not start are recorded; the first load after
		// a navigation just clears the flag.
		if (!navigatingBack) {
			recordHistory(url);
		} else {
			// A history navigation finished; record the next pages again.
			navigatingBack = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		SizeChangeListener listener = sizeListener.get();

		if (listener != null) {
			listener.onViewSizeChanged(w, h, oldW, oldH);
		}
	}

	/**
	 * The caller must keep a strong reference, or the listener may be collected.
	 */
	public void setOnSizeChangeListener(WeakReference<SizeChangeListener> listener) {
		sizeListener = listener;
	}

	private class FetchCallback implements FetchResultListener {

		@Override
		public void onFetchFailed(String url) {
			String pageContent = AdUtils.readRawResource(getContext(), R.raw.template_error_page);
			// Replaces the ###URL### placeholder in the error template with the display form of
			// the URL.
			pageContent = pageContent.replace("###URL###", AdUtils.toDisplayUrl(url).toString());
			
			loadDataDirect(null, pageContent, "text/html", "UTF-8", null);
		}

		@Override
		public void onFetchSucceeded(String url, String data) {
			// The fetched URL becomes both the base and the fail URL.
			loadHtml(url, data, "text/html", "UTF-8", url);
		}

	}

	public void makeTransparent() {
		setBackgroundColor(Color.TRANSPARENT);
	}
}
