/*
 * Turns HTML passed to loadDataWithBaseURL into an ad-bearing page and overlays a native inline ad
 * on it. injectAdMarkup inserts an HTML fragment at a break point chosen by ContentSplitter, adds
 * the position-detection script and onLoad hook, and builds the JavaScript bridge once. When
 * loading reaches 100% the first time, createInlineAd inflates a container into the parent
 * RelativeLayout and requests an ad. The bridge then moves that container through the offset
 * callback and triggers new requests through the reset callback. The bridge is shared by the size,
 * scroll and resize paths, and destroy releases it before removing the container.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.JsBridge;

import java.lang.ref.WeakReference;

/**
 * WebView that injects an inline ad into the loaded HTML.
 */
class AdWebView extends WebView {
    /**
     * The bridge built during injection is the only listener registered here, and it receives
     * every onSizeChanged call.
     */
    public interface SizeChangedListener {
        void onWebViewSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight);
    }

    private static final Category DEFAULT_CATEGORY = Category.HOME_PAGE;

    private boolean loaded = false;
    /**
     * Passed unchanged to ContentSplitter.findBreakPoint on the next load, so changing it has no
     * effect on a page already loaded.
     */
    private int adPosition = 50;
    /**
     * Copied into the inline ad view once, when that view is created after the first complete
     * load.
     */
    private String keyword = "adsdkexample";
    private Category category = DEFAULT_CATEGORY;
    /**
     * This flag and inlineEnabled are read only when the bridge is first built inside
     * injectAdMarkup, so they must be set before the first load.
     */
    private boolean adjustMargins = false;
    private boolean inlineEnabled = false;
    private AdClickedListener clickListener;
    private AdListener adListener;
    private InlineAdView inlineAdView;
    private FrameLayout container;
    /**
     * Stays null until injection finds a non-empty fragment, and again after releaseBridge.
     */
    private InlineAdController bridge;
    private SizeChangedListener sizeListener;

    private InternalLoadListener internalListener;
    /**
     * Held weakly so this view does not keep the outer VerveWebView alive. It must be set before
     * the first load completes to reach the inline ad.
     */
    private WeakReference<VerveWebView> viewRef;

    public AdWebView(Context context) {
        super(context);
        configureSettings();
    }

    public void setClickListener(AdClickedListener listener) {
        clickListener = listener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setAdjustMargins(boolean adjustMargins) {
        this.adjustMargins = adjustMargins;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setInlineEnabled(boolean enabled) {
        this.inlineEnabled = enabled;
    }

    public InlineAdView getInlineAdView() {
        return inlineAdView;
    }

    public FrameLayout getContainer() {
        return container;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String history) {
        // Injection runs first because it also creates the bridge that createInlineAd later wires
        // into the ad view.
        data = injectAdMarkup(data);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // loaded becomes true on every finished load. The inlineAdView guard means the
                // inline ad and the internal-loaded notification happen only on the first one.
                if (newProgress >= 100) {
                    loaded = true;

                    if (inlineAdView == null) {
                        createInlineAd();

                        if (internalListener != null) {
                            internalListener.onVerveWebViewInternalLoaded();
                        }
                    }
                }
            }
        });

        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, history);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(false);
    }

    @SuppressLint("AddJavascriptInterface")
    private void createBridge(boolean adjustMargins) {
        bridge = new InlineAdController(this, adjustMargins, inlineEnabled);
        addJavascriptInterface(new JsBridge(bridge), "MiddleAdAndroidBridge");
        sizeListener = bridge;
    }

    private void createInlineAd() {
        // Inflated without a parent; it is attached to this view's parent further down.
        container = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.rectangle_adview_inline, null);

        inlineAdView = (InlineAdView) container.findViewById(R.id.adview_rectangle);
        inlineAdView.setAdKeyword(keyword);
        inlineAdView.setVisibility(View.INVISIBLE);
        // The bridge is told it may show the ad only once the inline ad reports that it has
        // loaded.
        inlineAdView.setOnInlineAdLoadedListener(new InlineAdView.OnInlineAdLoadedListener() {
            @Override
            public void onInlineAdLoaded() {
                if (bridge != null) {
                    bridge.markCanShowAd();
                }
            }
        });

        inlineAdView.setAdResizeCallback(bridge);
        inlineAdView.setListeners(clickListener, adListener);

        if (viewRef != null && viewRef.get() != null) {
            inlineAdView.setViewInteraction(viewRef.get());
        }

        bridge.setOffsetCallback(new InlineAdController.OffsetCallback() {
            @Override
            public void onOffset(final int x, final int y, final boolean animate) {
                // Posting runs the move on the container's UI thread, whichever thread reported
                // the offset.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        if (animate) {
                            container
                                    .animate()
                                    .x(x)
                                    .y(y);
                        } else {
                            container.setX(x);
                            container.setY(y);
                        }
                    }
                });
            }
        });

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // The parent must be a RelativeLayout when the page finishes loading, otherwise this cast
        // throws ClassCastException.
        RelativeLayout parentView = (RelativeLayout) getParent();
        parentView.addView(container, layoutParams);

        // A reset from the bridge issues a fresh request, picking up the current category.
        bridge.setResetCallback(new InlineAdController.ResetCallback() {
            @Override
            public void onReset() {
                requestInlineAd();
            }
        });

        requestInlineAd();
    }

    private void requestInlineAd() {
        AdRequest request = new AdRequest();
        request.setCategory(category);
        request.setInline(true);
        inlineAdView.requestAd(request);
    }

    /**
     * On phones the first div's style value in the fragment is replaced. For example,
     * style="width:300px" becomes style="margin-left: auto; margin-right: auto;". A break point of
     * -1 skips insertion. Only exact "<head>" and "<body>" tags without attributes get the script
     * and onLoad hook.
     */
    private String injectAdMarkup(String data) {
        // Load rectangle ad content to insert into WebView data
        String adMarkupTemplate = AdUtils.readAssetAsString(getContext(), "v2_story_inline_fragment_internal.html");

        // If have any ad content to update
        if (!TextUtils.isEmpty(adMarkupTemplate) && !TextUtils.isEmpty(data)) {
            // Phone layouts only
            if (!AdUtils.isTablet(getContext()) && !AdUtils.isLargeScreen(getContext())) {
                // Replace the div styling with centered margins
                adMarkupTemplate = adMarkupTemplate.replaceFirst("(<div.*style\\s*=\\s*)['\"].*['\"]", "$1" + "\"margin-left: auto; margin-right: auto;\"");
            }
        }

        // Have ContentSplitter search for a good place to put the ad
        int indexToInject = (new ContentSplitter(data)).findBreakPoint(adPosition);

        // Check indexToInject and inject ad content at that part of HTML
        if (indexToInject != -1) {
            data = new StringBuilder(data)
                    .insert(indexToInject, (adMarkupTemplate != null) ? adMarkupTemplate : "")
                    .toString();
        }

        // If we found ad content to inject into the WebView
        if (!TextUtils.isEmpty(adMarkupTemplate)) {
            // Add the script that detects where the ad appears in the HTML
            data = data.replace("<head>", "<head>\n<script type=\"text/javascript\" src=\"file:///android_asset/v2_detect_ad_pos_script_internal.js\"></script>");
            // String.format with true yields <body onLoad="bodyOnLoad(true)">.
            data = data.replace("<body>", String.format("<body onLoad=\"bodyOnLoad(%s)\">", true));
            if (bridge == null) {
                createBridge(adjustMargins);
            }
        }

        return data;
    }

    /**
     * Does nothing until the inline ad has been created on the first full load.
     */
    public void attachScrollListener(VerveWebView view) {
        if (inlineAdView != null) {
            view.setScrollListener(bridge);
        }
    }

    void setViewReference(VerveWebView ref) {
        viewRef = new WeakReference<>(ref);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        if (sizeListener != null) {
            sizeListener.onWebViewSizeChanged(w, h, ow, oh);
        }
    }

    @Override
    public void destroy() {
        // The bridge is released before the container is removed from its parent and the WebView
        // is torn down.
        releaseBridge();

        if (inlineAdView != null) {
            ViewParent parent = container.getParent();
            ViewGroup parentView = (ViewGroup) parent;
            parentView.removeView(container);
        }

        super.destroy();
    }

    /**
     * Clears the bridge's callbacks and unregisters the JS interface, so page scripts and size
     * changes no longer reach it.
     */
    private void releaseBridge() {
        if (bridge != null) {
            bridge.clearCallbacks();
            removeJavascriptInterface("MiddleAdAndroidBridge");
            sizeListener = null;
            bridge = null;
        }
    }

    public void setInternalListener(InternalLoadListener internalLoadListener) {
        this.internalListener = internalLoadListener;
    }

    interface InternalLoadListener {
        void onVerveWebViewInternalLoaded();
    }

    public int getAdPosition() {
        return adPosition;
    }

    public String getKeyword() {
        return keyword;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isAdjustMargins() {
        return adjustMargins;
    }

    public boolean isInlineEnabled() {
        return inlineEnabled;
    }


}
