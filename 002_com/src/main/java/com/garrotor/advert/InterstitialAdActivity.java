/*
 * Shows an already-loaded interstitial ad view full screen and finishes at once if there is none.
 * The view comes from the static weak reference in InterstitialAd. onCreate wires the ad's MRAID
 * bridge to this activity and builds a layout with the ad, a hidden bottom navigation bar and a
 * hidden top-right close control. It then starts a 2000 ms timer. When the timer fires, or later
 * when the bridge reports an MRAID ad, updateBars picks which control to show. Close requests go
 * to the bridge's closeAd, and the onClose callback finishes the activity. onDestroy releases the
 * ad only after a user close.
 */
package com.garrotor.advert;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.BaseAdActivity;
import com.garrotor.advert.internal.CloseButton;
import com.garrotor.advert.internal.ExpandedOrientationController;
import com.garrotor.advert.internal.MraidController;
import com.garrotor.advert.internal.MraidWebView;
import com.garrotor.advert.internal.Resettable;
import com.garrotor.advert.resources.AdResources;

import java.lang.ref.WeakReference;

/**
 * Receives callbacks from both the ad view and its bridge. onAdPageFinished refreshes the
 * navigation buttons, onClose finishes, and onUseCustomCloseChanged and onMraidAdDetected adjust
 * the visible controls.
 */
public class InterstitialAdActivity extends BaseAdActivity implements AdListener, MraidController.AdDetectionListener, MraidController.MraidHandler {

	/**
	 * Used both as the bottom bar's height and as the distance the bar slides in and out.
	 */
	private static final int BUTTON_SIZE_DP = 45;
	private CloseButton topRightClose;
	private InterstitialAdView adView;
	private RelativeLayout rootLayout;
	private View bottomBar;
	private ImageButton backButton, forwardButton, closeButton;
	/**
	 * Set by the back key path or by onClose; onDestroy releases the ad and clears the static
	 * reference only when it is true.
	 */
	private boolean closedByUser;
	private Resettable orientationHandler;
	/**
	 * Starts from the bridge's state in onCreate and can only change to true afterwards, via
	 * onMraidAdDetected.
	 */
	private boolean mraidDetected = false;
	private Handler handler;
	/**
	 * True while timeoutTask is pending; in that window onMraidAdDetected leaves the bar choice to
	 * the timer.
	 */
	private boolean timerRunning = false;
	private boolean useCustomClose = false;
	/**
	 * Keeps scheduleScreenshot to at most one call per activity instance.
	 */
	private boolean initialized = false;
	private AdViewAnimator slider = new AdViewAnimator();

	/**
	 * Applies the bar choice when the delay ends, then clears timerRunning so that later MRAID
	 * detection updates the bars immediately.
	 */
	private Runnable timeoutTask = new Runnable() {

		@Override
		public void run() {
			updateBars();
			timerRunning = false;
		}
	};

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onCreate(Bundle savedInstanceState) {

		final Activity activity = getActivity();

		// The reference is weak, so the view may already be gone; that case ends in finish below.
		adView = InterstitialAd.currentAd != null ? InterstitialAd.currentAd.get() : null;

		super.onCreate(savedInstanceState);

		// Created before the early return, because onDestroy calls removeCallbacks on it even when
		// the activity finished without an ad.
		handler = new Handler();

		if (adView == null) {
			activity.finish();
			return;
		}

		// Must come before setContentView, which buildLayout calls later in this method.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = activity.getWindow();

		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		if (Build.VERSION.SDK_INT >= 21) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		MraidController mraidBridge = adView.getMraidBridge();

		orientationHandler = new ExpandedOrientationController(getActivity(), mraidBridge);

		mraidBridge.setMraidHandler(this);

		// If the bridge has already detected MRAID, no listener is registered; otherwise
		// onMraidAdDetected can switch the bars later.
		mraidDetected = mraidBridge.isAdDetected();

		if (!mraidDetected)
			mraidBridge.setAdDetectionListener(this);

		useCustomClose = mraidBridge.isUseCustomClose();

		// Must run before startTimeout, since timeoutTask touches topRightClose and bottomBar,
		// which are created here.
		buildLayout();

		startTimeout();

		adView.getWebView().setActivity(getActivity());

		if (!initialized) {

			// The screenshot is requested 2500 ms after the first creation.
			initialized = true;

			/*
			 * Make a screenshot after a small delay.
			 */
			adView.scheduleScreenshot(getActivity(), 2500);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// adView is null when onCreate finished early, so the lifecycle forwarding is skipped
		// then.
		if (adView != null)
			adView.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();

		if (adView != null)
			adView.onPause();
	}

	@Override
	public Resettable getOrientationHandler() {

		// Falls back to the base handler when onCreate returned before creating the orientation
		// controller.
		return orientationHandler != null ? orientationHandler : super.getOrientationHandler();
	}

	/**
	 * Add order matters. The bar is added first so the ad's ABOVE rule can refer to its id, and
	 * the close control is added last so it is drawn over the ad. Without an ad view, an empty
	 * layout is shown.
	 */
	void buildLayout() {

		rootLayout = new RelativeLayout(getActivity());

		if (adView != null) {

			adView.setAdListener(this);

			addBottomBar();

			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// Ties the ad's bottom edge to the bottom bar through the id 123456 that addBottomBar
			// assigns.
			adParams.addRule(RelativeLayout.ABOVE, 123456);

			rootLayout.addView(adView, adParams);

			addCloseControl(false);
		}

		getActivity().setContentView(rootLayout);
	}

	/*
	 * Keep the bottom bar all the time, but make it appear
	 * only when it needs
	 */
	private void addBottomBar() {

		// The early return keeps a single bar per activity; addCloseControl guards its control the
		// same way.
		if (bottomBar != null)
			return;

		bottomBar = createBottomBar();

		bottomBar.setId(123456);

		final RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// The bar stays in the layout but hidden until updateBars decides to show it.
		bottomBar.setVisibility(View.GONE);

		rootLayout.addView(bottomBar, params);
	}

	private void addCloseControl(boolean visible) {

		if (topRightClose != null)
			return;

		// Passing false creates the control hidden; showCloseControl fades it in later.
		topRightClose = new CloseButton(getActivity(), "top-right", new CloseClickListener(), visible);

		rootLayout.addView(topRightClose);
	}

	private class CloseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			closeAd();
		}
	}

	private void showCloseControl() {

		// When the ad has asked for a custom close, setShowClose gets false, but the control
		// itself is still faded in.
		topRightClose.setShowClose(!useCustomClose);

		slider.showOnFadeIn(topRightClose);
	}

	private void hideCloseControl() {

		topRightClose.setVisibility(View.GONE);
	}

	private void showBottomBar() {

		slider.slideIn(bottomBar,
				AdUtils.dpToPixels(getActivity(), BUTTON_SIZE_DP));
	}

	private void hideBottomBar() {

		// Guarded here but not in showBottomBar. Whenever an ad view exists, buildLayout creates
		// the bar before the timer can call either method.
		if (bottomBar == null)
			return;

		slider.slideOut(bottomBar,
				AdUtils.dpToPixels(getActivity(), BUTTON_SIZE_DP));
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Drops a pending timeout so that timeoutTask cannot touch views after destruction.
		handler.removeCallbacks(timeoutTask);

		if (adView != null) {

			// The ad view can outlive this activity through the static reference, so its listener
			// is cleared to stop callbacks into a dead activity.
			adView.setAdListener(null);

			rootLayout.removeView(adView);
		}

		// Release only when the ad was closed by the user
		if (closedByUser && adView != null) {

			// Clears the static reference only if it still points at this view, so that a newer ad
			// stored meanwhile is kept.
			if (InterstitialAd.currentAd.get() == adView)
				InterstitialAd.currentAd = new WeakReference<InterstitialAdView>(null);

			adView.releaseResources();
		}
	}

	/**
	 * Builds a black bar with back, forward and close buttons that share its width equally. It
	 * ends by setting the buttons' initial enabled state from the web view's history.
	 */
	private View createBottomBar() {

		Activity activity = getActivity();

		// The icons are decoded with the application context, while the views themselves get the
		// activity.
		Context context = activity.getApplicationContext();
		int padding = AdUtils.dpToPixels(activity, 10);
		int imageSize = AdUtils.dpToPixels(activity, 25);

		LinearLayout bar = new LinearLayout(activity);

		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(Color.BLACK);
		bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdUtils.dpToPixels(activity, BUTTON_SIZE_DP)));

		backButton = new ImageButton(activity);

		backButton.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
		backButton.setImageDrawable(AdResources.decodeIcon(context,
				"iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAFXSURBVHja7Jo9CoNAEEY1gUAgIFhZBdJ6gJzBXCGtYGVllUoIBKxSeZgcz4wwgkg0/qy78y0OfNjuY3DeuqtbVZVjQ7kbiLDaAa01pHyQO+JTXpSEsq/XjAZyoKSUnOK114wEcucuXH6tGQHkSin52fs6SAY5UwruxN9JKxHkRHlQMspxrDIkgdTTJ6Y8KcFU90kBiShv9sIsiZsGCRkgWrobMQXSFZqDBtInNCiQIaFBgIwRmmiQKUITCTJHaKJAlghNDMhSoRkHUSU0YyCqhaYdZC2haQVZU2jaQEruhNSa3JGCRQcN4rDgMhbeCRmkqYDFF6NOLes8Yp3Zu3uthEe0jwzSlMfCTFmgsCDWfI9Y94WoU6jaT1HWEqqxcy3VQt1OGlUX/NmvKqGKvB+ZI9Ttxkpnwd8hThEq3D17n1DhQNpCzR3gPx/6hHpDBxkeZbaAfAUYAGyvv4I2OFlNAAAAAElFTkSuQmCC"));
		AdUtils.setBackground(backButton, createButtonBackground());
		backButton.setPadding(padding, padding, padding, padding);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Steps back in the ad's web history; it does nothing when there is no earlier
				// page.
				MraidWebView webView = adView.getWebView();

				if (webView.canGoBack())
					webView.goBack();
			}
		});

		forwardButton = new ImageButton(activity);

		backButton.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
		forwardButton.setImageDrawable(AdResources.decodeIcon(context,
				"iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAF9SURBVHja7Jo7CsJAFEUn4gpcgAuwsNQtuAd3IFhZCYJgZWUlFoKlbkG3oKWFrWCVShAEQZB4A29AxG8yn/eiFy4W2hxeZk4mJoiiSGUhOZWR/ATIHC1lAaSGrtERWuAOErxY7LdfHNAeOkTPkkF0tmgHnUkH0VmhTfoUvWtV0CU6RYuSJ3KbEzpA++hRMohOiHbRCXqRDKKzQVvoQrrZSyRTp0K1eYviVKg2Lq1HsS5UVyDWheoaxJpQfd3GGxeqr4kYFyoHECNC5QSSSqgcj7qJhMr5zP6VUDleWomEKgXkrVClgegMSagi1sij7ND6PUScvBCAIwlzQAJV0kAuJMguCfNpOIMsSIybT37MEUS82fdoAy0nOe9zmMiZttMeiS9RfIPEYmvTtpoqvkDEnxC10KrK8HNjVxN5KzTuIB8LjTPIV0LjCCL+2W8qoXGYiBGh+QYxJjRfIOL/Q7QmNFcTsS402yCx0Ma0kEPFOHkuQkub4P++FrNcBRgAMKGoJRKdpsAAAAAASUVORK5CYII="));
		AdUtils.setBackground(forwardButton, createButtonBackground());
		forwardButton.setPadding(padding, padding, padding, padding);
		forwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Steps forward only if the web view has a page ahead.
				MraidWebView webView = adView.getWebView();

				if (webView.canGoForward())
					webView.goForward();
			}
		});

		closeButton = new ImageButton(activity);

		backButton.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
		closeButton.setImageDrawable(AdResources.decodeIcon(context,
				"iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAMySURBVHja5JrPa1pBEMefGgRBEAJCQMhJCOQUSLHYUy+VngyF9pJrQnMPFIT8DflLUigplpbk0pNFMbSnQMBToSQghIpCIAReZ9tZ2b7qezOz+54v6cAX88PdnY9vnd2Z3Yzv+95DsCWHfeVBz1BroDJoHVTA/9+AzkFD0AD0CXQKunUxeMbyiSyDnoNeIkCR2X6CMG8R7FrsiQIRqAA6AP303Znqq4V9s33iNsiBdkCXfnx2iWPk4gKpgvp+ctbHMUn+ZYkzsAn6CtpMMBBt4phNV9+R16A7f3F2hz5YTa1tPz22HeZrWPitgT4b68CiTa1DT0E9zjpSAXXxNU32A/QYX/+yWV/2HOgohRD6Az5CHyNB3oDqzAE+zHvkEdbDthyro4+hUWsFNGZ+CY9BeVAJ1GW062KbPPbBsTH6OjdqHQohdHsqjIbQ7SQwh/NAlplPIwhBhQlCSGHG6PM/IPsOIKJg5kGYMG2GH/uzQPqOIObBREFIYPq63ZKRV1D3UWVcJKMSohGoATrB3xv4tygroD/U/dgq6Lt0K9IhfrpKRZRHfIodydYla2xHuLH8I6hEzAInhPeVsE/uGlYzF8Q1wWLGgYkLYuq7BqkKHXABYwMx9V2DrFg4YgNjCzH1Xe9+XRS3vmBkmhDfX8SIVncwdibrubNcQm2CdmtOrYllZz3m09BjNoS75mA/U5ArBxAjQduRA5hrE2SwAAhXMAMT5GJBEC5gLkyQXowQRWJNWApzZmaIZUFm5zF2wJI2VFs191rDKVm0XWFphrLYneBeqIY/UxbNG0bwOfu98w3k7GlJrI5tE6vyPUx1yw+6+KBUuUfloEpUEbslKDC3mRAmTFvQrkUpYqtDzU7CZyHcdeNJsGYQVsTuW+YpcZgKy4+oRWxd9d4irhdJHitszYIIA9HbkN0UgeyGbl/+l6M3raYgLLuwMY4d6SPn5kMVD1k2EppK30CvqLkSJ2cfYMTYs8woKZFpD8eiJ3zCKxxFvMIxdjyNDhjlVfHUmmWq2KwO9F94fy7VFAQhVV2qeQd671lcqrEFCVbRg9ecNmbM+yGmp6coJ2uVS5CF2i8BBgArV5kCo7RnAwAAAABJRU5ErkJggg=="));
		AdUtils.setBackground(closeButton, createButtonBackground());
		closeButton.setPadding(padding, padding, padding, padding);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes through the bridge, the same way as the top-right control.
				closeAd();
			}
		});

		// A width of 0 with weight 1 for each of the three buttons gives each one a third of the
		// bar.
		bar.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(forwardButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(closeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		updateNavigationButtons();

		return bar;
	}

	/**
	 * Runs when the bar is built and after each page finishes. A disabled button gets a colour
	 * filter over its icon, and an enabled one has the filter cleared. The null checks cover calls
	 * before the buttons exist.
	 */
	private void updateNavigationButtons() {

		if (backButton != null) {

			if (adView.getWebView().canGoBack()) {
				backButton.setEnabled(true);
				backButton.getDrawable().clearColorFilter();
			} else {
				backButton.setEnabled(false);
				// SRC_ATOP draws the translucent black only over the icon's own pixels, which dims
				// the icon.
				backButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);
			}
		}

		if (forwardButton != null) {

			if (adView.getWebView().canGoForward()) {
				forwardButton.setEnabled(true);
				forwardButton.getDrawable().clearColorFilter();
			} else {
				forwardButton.setEnabled(false);
				forwardButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	/**
	 * Uses one grey rectangle for the focused, pressed and selected states. In any other state no
	 * entry matches, so no background is drawn.
	 */
	private StateListDrawable createButtonBackground() {

		ShapeDrawable shape = new ShapeDrawable(new RectShape());

		shape.getPaint().setColor(Color.parseColor("#FF595556"));

		StateListDrawable background = new StateListDrawable();

		// A negated attribute means that state must be absent for the entry to match.
		background.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, shape);
		background.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, shape);
		background.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed }, shape);
		background.addState(new int[] { android.R.attr.state_selected }, shape);

		return background;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// For an MRAID ad, the back key first steps back through the web history. It closes
			// only once the history is exhausted.
			if (mraidDetected && adView != null) {

				MraidWebView webView = adView.getWebView();

				if (webView.canGoBack()) {

					webView.goBack();

					return true;
				}
			}

			// A non-MRAID ad, or an MRAID ad with no earlier page, is closed through the bridge.
			// The key is consumed, so the default back handling does not finish the activity
			// directly.
			closedByUser = true;

			closeAd();

			return true;
		}

		return false;
	}

	@Override
	public void onAdLoaded(AdResponse ad) {
	}

	@Override
	public void onAdPageFinished() {

		// Page loads change the web history, so the enabled state of back and forward is
		// recomputed.
		updateNavigationButtons();
	}

	@Override
	public void onClose() {

		// Set here as well because a close started by the bridge or by the close controls never
		// passes through the back key path.
		closedByUser = true;

		getActivity().finish();
	}

	@Override
	public void onAdError(AdError error) {
	}

	@Override
	public void onNoAdReturned(AdResponse response) {
	}

	@Override
	public Context getVisibleContext() {
		return null;
	}

	@Override
	public void onUseCustomCloseChanged(boolean useCustomClose) {

		// Stored even before the control exists, so that showCloseControl applies the latest value
		// later.
		this.useCustomClose = useCustomClose;

		if (topRightClose == null)
			return;

		topRightClose.setShowClose(!useCustomClose);
	}

	@Override
	public void onMraidAdDetected() {

		mraidDetected = true;

		// While the timer is pending, timeoutTask applies the new state when it runs; after that,
		// the bars switch immediately.
		if (!timerRunning)
			updateBars();
	}

	private void startTimeout() {

		timerRunning = true;

		// The bar choice waits 2000 ms after onCreate, which gives the bridge time to report MRAID
		// first.
		handler.postDelayed(timeoutTask, 2000);
	}

	/*
	 * MRAID ads get the top-right close control, other ads the bottom navigation bar
	 */
	private void updateBars() {

		// MRAID ads get the close control and lose the bar; any other ad gets the bar and the
		// close control is set to GONE.
		if (mraidDetected) {

			showCloseControl();

			hideBottomBar();
		} else {

			showBottomBar();

			hideCloseControl();
		}
	}

	private void closeAd() {

		// Without an ad view there is no bridge to ask, so the request is ignored.
		if (adView == null)
			return;

		MraidController mraidBridge = adView.getMraidBridge();

		if (mraidBridge != null)
			mraidBridge.closeAd();
	}
}
