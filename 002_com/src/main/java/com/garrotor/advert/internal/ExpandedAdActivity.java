/*
 * Shows an MRAID ad expanded to full screen inside an activity. The intent data can hand over an
 * existing ad web view, which is detached from its parent and put back on close. Or it can carry
 * only a controller, in which case a fresh AdWebView is created and swapped into the controller,
 * and the controller's previous web view is kept to restore on destroy. The container is sized
 * from the controller's expand properties, clamped to the screen, and resized on configuration
 * change. The controller calls back through MraidHandler to close or to toggle the close button,
 * and web view size changes are passed on to it.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.garrotor.advert.internal.MraidController.ViewState;
import com.garrotor.advert.internal.mraid.ResizeProperties;

import java.lang.ref.WeakReference;

public class ExpandedAdActivity extends BaseAdActivity implements MraidWebView.SizeListener, MraidController.MraidHandler {
    /**
     * URL to load into the expanded view. When it is set, the controller is put into
     * EXPANDED_WEBVIEW_LOADING before navigation.
     */
    private String pendingUrl;
    private MraidController adController;
    private MraidWebView adView;
    /**
     * The controller's web view from before a new one was swapped in. onDestroy hands it back if
     * the controller is not ready.
     */
    private MraidWebView fallbackView;
    private RelativeLayout container;
    private CloseButton closeButton;
    /**
     * True when the web view came from the intent and belongs to the inline ad. That view is only
     * paused here and must be returned to parentRef with originalParams.
     */
    private boolean viewReused;
    /**
     * Weak, so this activity does not keep the old parent alive. If the parent is gone, onClose
     * skips re-adding the view.
     */
    private WeakReference<ViewGroup> parentRef = new WeakReference<ViewGroup>(null);
    private ViewGroup.LayoutParams originalParams;
    private ExpandedOrientationController orientationHandler;
    private ClickListenerAdapter adSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        IntentData data = (IntentData) getIntentData();
        if (data != null) {
            pendingUrl = data.getUrl();
            adView = data.getView();
            adController = data.getController();
            adSettings = data.getSettings();

            // Detached here because a view can have only one parent, and setupViews adds it to
            // this activity's container.
            if (adView != null) {
                viewReused = true;
                ViewGroup parent = (ViewGroup)adView.getParent();
                parentRef = new WeakReference<ViewGroup>(parent);
                originalParams = adView.getLayoutParams();
                parent.removeView(adView);
            } else {
                viewReused = false;
                if (adController != null) {
                    // Creating the view early lets fallbackView capture the controller's original
                    // web view before it is replaced.
                    getOrCreateAdView();
                }
            }
        }

        // Without a controller nothing can be shown, so the SDK flag is cleared and the activity
        // finishes before any window setup.
        if (adController == null) {
            AdSdkState.setActive(false);
            activity.finish();
            return;
        }

        // The title feature must be requested before setContentView, which follows below.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Feature support is flagged only on API 11 and up.
        if (Build.VERSION.SDK_INT >= 11) {
            adController.getFeatureSupport().setSupported(true);
        }

        adController.setMraidHandler(this);

        ViewGroup layout = createLayout();
        activity.setContentView(layout);
        setupViews();
        // Weak reference so the web view does not keep this activity alive.
        WeakReference<MraidWebView.SizeListener> listenerRef = new WeakReference<MraidWebView.SizeListener>(this);
        getOrCreateAdView().setSizeListener(listenerRef);

        // Created last, once the controller is wired. Until then getOrientationHandler falls back
        // to the base handler.
        orientationHandler = new ExpandedOrientationController(getActivity(), adController);
    }

    private ViewGroup createLayout() {
        Activity activity = getActivity();
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Translucent dark backdrop that shows around the centred container when the expanded size
        // is smaller than the screen.
        layout.setBackgroundColor( Color.argb(70, 0, 0, 0) );

        container = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);

        layout.addView(container);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resumeWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            Activity activity = getActivity();
            // A borrowed view is only paused. A view this activity owns is also told whether the
            // activity is finishing or changing configuration.
            if (viewReused) {
                adView.pauseWebView();
            } else {
                adView.onActivityPause(activity.isFinishing(), activity.getChangingConfigurations());
            }
        }
    }

    @Override
    public Resettable getOrientationHandler() {
        if (orientationHandler != null) {
            return orientationHandler;
        }
        else {
            return super.getOrientationHandler();
        }
    }

    // Re-applies the container size after a configuration change
    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        updateLayoutParams();
    }

    private boolean isControllerClosed() {
        // A missing controller, or one that reports ready, counts as closed.
        return adController == null || adController.isReady();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A view this activity owns is always destroyed. If the controller has not returned to
        // ready, it is pointed back at the web view it had before expansion.
        if (!viewReused) {
            destroyAdView();

            if (adController != null && !adController.isReady()) {
                adController.setWebView(fallbackView);
            }
        } else {
            // A borrowed view is destroyed only when the ad was closed. Otherwise the reference is
            // just dropped, since the view still belongs to the inline ad.
            if (isControllerClosed()) {
                destroyAdView();
            }
            adView = null;
        }
    }

    private void destroyAdView() {
        if (adView != null) {
            adView.destroyWebView();
            adView = null;
        }
    }

    private void setupViews() {
        final Activity activity = getActivity();

        MraidWebView webView = getOrCreateAdView();
        View.OnClickListener closeListener = new View.OnClickListener() {
            public void onClick(View v) {
                adController.closeAd();
            }
        };

        // Must run before the web view is added, because it sets the container's layout params.
        updateLayoutParams();

        // Index 0 keeps the web view beneath the close button added next.
        container.addView(webView, 0, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        // The built-in close button is shown unless the ad asked for a custom close.
        closeButton = new CloseButton(activity, "top-right", closeListener, !adController.isUseCustomClose());
        container.addView(closeButton);

        if (pendingUrl != null) {
            adController.setState(ViewState.EXPANDED_WEBVIEW_LOADING);
            webView.navigateTo(pendingUrl);
        }
    }

    private void updateLayoutParams() {
        Activity activity = getActivity();
        Point maxSize = AdUtils.getScreenSize( activity);

        int maxExWidthPix = maxSize.x;
        int maxExHeightPix = maxSize.y;

        ResizeProperties exProperties = adController.getExpandProperties2();

        LayoutParams lparams;

        // Default size fills the screen. Otherwise each side is clamped to the screen. On a
        // 1080x1920 screen, converted sizes of 1200 and -3 px become 1080 wide and 1920 high,
        // since both are out of range.
        if (exProperties.isDefaultSize()) {
            lparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        } else {
            int exWidthPix = AdUtils.dpToPx((Context) activity, (float) exProperties .getWidth());
            int exHeightPix = AdUtils.dpToPx((Context) activity, (float) exProperties .getHeight());

            AdLog.debug( "MRAID exWidthPix " + exWidthPix );

            exWidthPix = exWidthPix > maxExWidthPix || exWidthPix < 0 ?
                    maxExWidthPix : exWidthPix;

            exHeightPix = exHeightPix > maxExHeightPix || exHeightPix < 0 ?
                     maxExHeightPix : exHeightPix;

            lparams = new LayoutParams(exWidthPix, exHeightPix);
        }

        // The container is centred both ways, whatever its size.
        lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lparams.addRule(RelativeLayout.CENTER_VERTICAL);
        container.setLayoutParams(lparams);
    }

    private MraidWebView getOrCreateAdView() {
        // Lazy and idempotent. Only the first call creates a view and swaps it into the
        // controller; later calls return the same view.
        if (adView != null) {
            return adView;
        }

        adView = new AdWebView(getActivity(), adController, adSettings);
        fallbackView = adController.getWebView();
        adController.setWebView(adView);

        return adView;
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back is consumed and turned into a close request to the controller, instead of finishing
        // the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && adController != null) {
            adController.closeAd();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClose() {
        // A borrowed view is moved back to its original parent at index 0 with its original layout
        // params before the activity finishes.
        if (viewReused) {
            ((ViewGroup)adView.getParent()).removeView(adView);

            ViewGroup parent = parentRef.get();
            if (parent != null) {
                parent.addView(adView, 0, originalParams);
            }
        }

        getActivity().finish();
    }

    @Override
    public Context getVisibleContext() {
        // We are fullscreen, thus the activity context
        return getActivity();
    }

    @Override
    public void onUseCustomCloseChanged(boolean useCustomClose) {
        // The custom-close flag is inverted into the close button's visibility.
        closeButton.setCloseButtonVisible(!useCustomClose);
    }

    /**
     * A listener for size changes of the Ad WebView.
     * Passes the new size on to the MraidController.
     * @param newWidthPx Width in px
     * @param newHeightPx Height in px
     */
    @Override
    public void onWebViewSizeChanged(int newWidthPx, int newHeightPx, int oldWidthPx, int oldHeightPx) {
        if (adController != null)
            adController.notifySizeChange(newWidthPx, newHeightPx);
    }

    /**
     * Carries what the activity needs. A non-null view means reuse; a null view with a controller
     * means a new view is created.
     */
    public static class IntentData {

        private MraidController controller;
        private String url;
        private MraidWebView view;
        private ClickListenerAdapter settings;

        public IntentData(MraidController controller, String url, MraidWebView view, ClickListenerAdapter settings) {
            this.controller = controller;
            this.url = url;
            this.view = view;
            this.settings = settings;
        }

        public MraidController getController() {
            return controller;
        }

        public String getUrl() {
            return url;
        }

        public MraidWebView getView() {
            return view;
        }

        public ClickListenerAdapter getSettings() {
            return settings;
        }

    }

}
