/*
 * Shows the interstitial view held in InterstitialAd.lastAdView full screen. Three controls sit
 * around it: a top-right close indicator, a hidden bottom bar with back, forward and close
 * buttons, and the back key. About two seconds after creation, hideTask calls refreshControls.
 * That call shows the indicator when canGoBack is set (MRAID detected, or onHidden reported) and
 * otherwise slides the bar in. Activity lifecycle calls are forwarded to the ad view. The ad view
 * is released on destroy only if closedByUser was set, which happens through the back key or
 * onClose.
 */
package com.garrotor.advert;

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

import androidx.core.content.ContextCompat;

import com.garrotor.advert.internal.ActivityBridge;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.CloseControlView;
import com.garrotor.advert.internal.MraidController;
import com.garrotor.advert.internal.OrientationController;
import com.garrotor.advert.internal.OrientationHandler;

import java.lang.ref.WeakReference;

/**
 * Activity that shows an interstitial ad view full screen together with
 * a close indicator and a navigation menu.
 */
public class InterstitialActivity extends ActivityBridge implements AdListener, MraidController.ViewListener, MraidController.ViewCallbacks {

    // Ad view that will contain the webview
    private InterstitialAdView adView;

    private RelativeLayout rootLayout;
    private View navMenu;

    private ImageButton forwardButton;
    private ImageButton backButton;

    private CloseControlView indicator;

    /**
     * Set only by the back key and onClose. The indicator and the bar's close button call closeAd
     * without setting it.
     */
    private boolean closedByUser;

    // True when the ad was detected as MRAID when loaded or has been since
    private boolean canGoBack = false;
    /**
     * True from onCreate until hideTask runs. While it is set, onHidden leaves the controls alone
     * and hideTask applies the current state instead.
     */
    private boolean hideScheduled = false;
    /**
     * Holds the ad's custom-close flag; the default indicator is drawn only while it is false.
     */
    private boolean defaultIndicator = false;
    private Handler handler;

    private OrientationHandler orientationHandler;

    private final ViewAnimator animator = new ViewAnimator();

    private boolean adminMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // The weak reference may already be cleared, and in that case the activity finishes just
        // below.
        adView = (InterstitialAd.lastAdView != null ? InterstitialAd.lastAdView.get() : null);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            adminMode = savedInstanceState.getBoolean("InterstitialAdminMode");
        }

        handler = new Handler();

        final InterstitialAdView adView = this.adView;

        // handler is created before this return, so onDestroy can still remove hideTask safely.
        if (adView == null) {
            activity.finish();
            return;
        }

        // Make the Interstitial activity fullscreen; Hide status bar
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = activity.getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        final MraidController mraidBridge = adView.getMraidBridge();

        // Returned by getOrientationHandler in place of the base handler.
        orientationHandler = new OrientationController(getActivity(), mraidBridge);

        // Callbacks for controlling specific adview stuff. We use this
        // so that adview can communicate with activity back
        mraidBridge.setViewCallbacks(this);

        // If the ad is detected as MRAID when we load it, don't listen for
        // view changes, otherwise register the view listener
        canGoBack = mraidBridge.isMraidDetected();
        // When the ad is already detected as MRAID, the back key may walk web history, and no view
        // listener is registered.
        if (!canGoBack) {
            mraidBridge.setViewListener(this);
        }

        // Read now so updateIndicator can use it before any onCustomCloseChanged call arrives.
        defaultIndicator = mraidBridge.isUseCustomClose();

        // Setup the layout initially
        setupLayout();

        // Setup hide scheduling
        scheduleHide();

        // Hands the web view this activity as its context while the interstitial is shown.
        adView.getWebView().setActivityContext(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resumeIfAutoLifecycle();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start is forwarded as onExpandReady, and stop is forwarded below as onResizeReady.
        if (adView != null) {
            adView.onExpandReady();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pauseIfAutoLifecycle();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (adView != null) {
            adView.onResizeReady();
        }
    }

    @Override
    public OrientationHandler getOrientationHandler() {
        if (orientationHandler != null) {
            return orientationHandler;
        }

        return super.getOrientationHandler();
    }

    /**
     * The nav menu is added first so its id exists for the ABOVE rule, and the indicator is added
     * last so it is drawn over the ad. 123456 is only a fallback id for when no nav menu exists.
     */
    void setupLayout() {
        rootLayout = new RelativeLayout(getActivity());

        final InterstitialAdView adView = this.adView;
        if (adView != null) {
            adView.setAdListener(this);
            addNavMenu();

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            int adviewNav = 123456;
            if (navMenu != null) {
                adviewNav = navMenu.getId();
            }

            lp.addRule(RelativeLayout.ABOVE, adviewNav);
            rootLayout.addView(adView, lp);

            // The indicator starts without the default indicator
            addIndicator(false);
        }

        getActivity().setContentView(rootLayout);
    }

    /**
     * Built only once. It starts GONE and becomes visible only when the slide-in starts, and it is
     * registered as a friendly view of the ad.
     */
    private void addNavMenu() {
        if (navMenu != null) {
            return;
        }

        navMenu = createNavMenu();

        navMenu.setId(R.id.inter_nav_menu);

        RelativeLayout.LayoutParams nlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        nlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        navMenu.setVisibility(View.GONE);

        rootLayout.addView(navMenu, nlp);

        adView.registerFriendlyView(navMenu);
    }

    /**
     * Built only once. It starts without the default indicator, and updateIndicator decides later
     * whether to draw it.
     */
    private void addIndicator(boolean showDefaultIndicator) {
        if (indicator != null) {
            return;
        }
        indicator = new CloseControlView(getActivity(), "top-right", new CloseClickListener(), showDefaultIndicator);

        rootLayout.addView(indicator);

        adView.registerFriendlyView(indicator);
    }

    /**
     * The default indicator is drawn when the ad does not use custom close; the fade-in also makes
     * the view visible.
     */
    private void updateIndicator() {
        indicator.setShowDefaultIndicator(!defaultIndicator);
        animator.fadeIn(indicator);
    }

    private void hideIndicator() {
        indicator.setVisibility(View.GONE);
    }

    private void showNavMenu() {
        // The 45 dp offset matches the bar height set in createNavMenu, so the bar slides exactly
        // its own height.
        animator.slideIn(navMenu, AdUtils.dpToPx(getActivity(), 45.0F));
    }

    private void hideNavMenu() {
        if (navMenu != null) {
            animator.slideOut(navMenu, AdUtils.dpToPx(getActivity(), 45.0F));
        }
    }

    /**
     * Removing hideTask keeps it from touching views after destruction. If onCreate finished
     * early, adView is null and the layout is left alone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(hideTask);

        final InterstitialAdView adView = this.adView;

        if (adView != null) {
            adView.setAdListener(null);
            rootLayout.removeView(adView);
        }

        // The ad is released only when the user closed it. Otherwise it stays reachable through
        // InterstitialAd.lastAdView.
        if (closedByUser && adView != null) {
            // The static reference is cleared only while it still points to this view, so a newer
            // interstitial stored there is kept.
            final InterstitialAdView record = (InterstitialAdView) InterstitialAd.lastAdView.get();
            if (record == adView) {
                InterstitialAd.lastAdView = new WeakReference<InterstitialAdView>(null);
            }
            adView.releaseResources();
        }
    }

    /**
     * Builds three equal-weight buttons in a black bar 45 dp tall. Back starts disabled and
     * dimmed, forward follows the web view's forward history, and close calls closeAd. Each button
     * is registered as a friendly view.
     */
    private View createNavMenu() {
        final Activity activity = getActivity();
        final Context context = activity.getApplicationContext();

        final int padding = AdUtils.dpToPx(activity, 10.0F);
        final int iconSize = AdUtils.dpToPx(activity, 25.0F);

        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setBackgroundColor(Color.BLACK);
        nav.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                AdUtils.dpToPx(activity, 45.0F)
        ));

        backButton = new ImageButton(activity);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        backButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vrv_icon_back));
        backButton.setBackground(createButtonBackground());
        backButton.setPadding(padding, padding, padding, padding);
        backButton.setEnabled(false);
        backButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);

        forwardButton = new ImageButton(activity);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        forwardButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vrv_icon_forward));
        forwardButton.setBackground(createButtonBackground());
        forwardButton.setPadding(padding, padding, padding, padding);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdWebView webView = adView.getWebView();

                // Make sure we can go forward
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        ImageButton closeButton = new ImageButton(activity);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        closeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vrv_icon_close));
        closeButton.setBackground(createButtonBackground());
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();
            }
        });

        nav.addView(backButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        adView.registerFriendlyView(backButton);
        nav.addView(forwardButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        adView.registerFriendlyView(forwardButton);
        nav.addView(closeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        adView.registerFriendlyView(closeButton);

        updateNavButtons();
        return nav;
    }

    /**
     * Runs when the bar is built and after each page finishes. Forward is enabled and undimmed
     * only while the web view can go forward.
     */
    private void updateNavButtons() {
        // The back button is always disabled
        if (backButton != null) {
            backButton.setEnabled(false);
            backButton.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);
        }

        // Disable forward button if we can't go any forward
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
     * One grey rectangle serves the focused, pressed and selected states. No default state is
     * added, so a button in none of those states draws no background.
     */
    private StateListDrawable createButtonBackground() {

        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setColor(Color.parseColor("#FF595556"));

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, drawable);
        background.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, drawable);
        background.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_pressed}, drawable);
        background.addState(new int[]{android.R.attr.state_selected}, drawable);

        return background;
    }

    /**
     * The back key is always consumed. It first walks web history when canGoBack is set and
     * history exists; otherwise it marks the close as user-driven and closes. Other keys return
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // If the web view can go back, do it
            if (canGoBack && adView != null) {
                final AdWebView webView = adView.getWebView();
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
            closedByUser = true;
            closeAd();
            return true;
        }
        return false;
    }

    @Override
    public void onCustomCloseChanged(boolean useCustomClose) {
        // Stored even before the indicator exists, so addIndicator/updateIndicator pick it up
        // later.
        defaultIndicator = useCustomClose;

        // Indicator hasn't initialized yet, so we'll use it later to figure the
        // default close indicator use
        if (indicator == null) {
            return;
        }
        indicator.setShowDefaultIndicator(!useCustomClose);
    }

    /**
     * Switches to indicator mode. If the initial hide is still pending, hideTask applies this when
     * it runs.
     */
    @Override
    public void onHidden() {
        canGoBack = true;

        // Show the controls
        if (!hideScheduled) {
            refreshControls();
        }
    }

    @Override
    public void onClose() {
        closedByUser = true;
        getActivity().finish();
    }

    private void scheduleHide() {
        hideScheduled = true;
        // 2 * 1000 ms, so the controls appear two seconds after creation.
        handler.postDelayed(hideTask, 2 * 1000);
    }

    /**
     * Shows exactly one control set: the indicator when canGoBack is set, otherwise the nav bar.
     */
    private void refreshControls() {
        if (canGoBack) {
            updateIndicator();
            hideNavMenu();
        } else {
            showNavMenu();
            hideIndicator();
        }
    }

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            refreshControls();
            hideScheduled = false;
        }
    };

    /**
     * Asks the MRAID bridge to close, notifies the close listener once, then detaches this
     * activity as ad listener. It does not finish the activity itself.
     */
    private void closeAd() {

        if (adView != null) {
            MraidController mraidBridge = adView.getMraidBridge();
            if (mraidBridge != null) {
                mraidBridge.closeAd();
            }

            CloseListener listener = adView.setupLayoutListener();
            if (listener != null) {
                listener.onDismiss();
                // clear the close listener so that it is notified only once
                adView.setCloseListener(null);
            }
            adView.setAdListener(null);
        }
    }

    @Override
    public Context getHostContext() {
        // Always null.
        return null;
    }

    @Override
    public void onAdPageFinished() {
        updateNavButtons();
    }

    @Override
    public void onAdLoaded(AdResponse response) {
        // Do nothing
    }

    @Override
    public void onAdError(AdError error) {
        // Do nothing
    }

    @Override
    public void onNoAdReturned(AdResponse response) {
        // Do nothing
    }

    /**
     * Closes through closeAd without setting closedByUser.
     */
    private class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            closeAd();
        }
    }
}
