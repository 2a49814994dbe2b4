/*
 * Drives the sizing and reveal of an inline ad inside an AdWebView through the page's JavaScript.
 * The page reports the ad fragment's rectangle to onImageSize, while the scroll and size listeners
 * update scrollY and visibleHeight; updateVisibility compares these values and calls applyState
 * only when the computed state changes. showAd reveals the container once markCanShowAd has set
 * adReady, and sends any accepted resize bounds to the page. Sizes given in dp are converted to
 * pixels with the screen density and applied on the UI thread through webView.post.
 */
package com.garrotor.advert;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.JsBridge.BridgeListener;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import org.json.JSONException;
import org.json.JSONObject;

class InlineAdController implements AdRequestNewBoundsCallback, VerveWebView.OnVerveWebViewScrollListener, AdWebView.SizeChangedListener, BridgeListener {

    private int contentHeight = 0;
    /**
     * Pixel rectangle of the ad fragment; while it is null, updateVisibility does nothing.
     */
    private Rect visibleRect;
    private int visibleHeight;
    private int scrollY = 0;
    private ResizeBounds bounds = null;
    private final AdWebView webView;
    private OffsetCallback offsetCallback;
    private boolean adReady = false;
    private boolean resizing = false;
    private boolean shown = false;
    private boolean visible = false;
    /**
     * No computed state equals -1, so the first state is always applied.
     */
    private int lastState = -1;
    private boolean showOnLoad = false;
    private final boolean inlineMode;
    private final float density;
    private ResetCallback resetCallback;

    public InlineAdController(AdWebView webView, boolean showOnLoad, boolean inlineMode) {
        this.webView = webView;
        this.showOnLoad = showOnLoad;
        this.inlineMode = inlineMode;
        density = webView.getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onWebViewSizeChanged(int w, int h, int oldw, int oldh) {
        if (w <= 0 || h <= 0) {
            return;
        }
        requestOffset();
    }

    @Override
    public void onImageSize(String rectJSON) {
        try {
            JSONObject rect = new JSONObject(rectJSON);
            // A missing key makes getInt throw, and the caught JSONException leaves every field
            // unchanged. For example, top 10 and bottom 60 at density 2 give a rectangle from 20
            // to 120 pixels and set visible to true.
            float top = (float)rect.getInt("top");
            float bottom = (float)rect.getInt("bottom");
            float left = (float)rect.getInt("left");
            float right = (float)rect.getInt("right");
            visible = bottom - top > 0;
            visibleRect = new Rect(
                    (int)(left * density),
                    (int)(top * density),
                    (int)(right * density),
                    (int)(bottom * density));
            updateVisibility();
        } catch (JSONException ex){
        }
    }

    @Override
    public synchronized void onTick(final int width, final int height) {
        // resizing stays true until onResize. The layout change is posted to the UI thread and
        // rounded, for example 100 dp × 2.625 + 0.5 gives 263 px.
        resizing = true;
        final FrameLayout container = webView.getContainer();
        webView.post(new Runnable() {
            @Override
            public void run() {
                if(container != null){
                    container.getLayoutParams().height = (int) (height * density + 0.5f);
                    container.getLayoutParams().width = (int) (width * density + 0.5f);
                    container.requestLayout();
                }
            }
        });
    }

    @Override
    public void onResize() {
        resizing = false;
    }

    @Override
    public void onAnimationEnd() {
        // Without accepted bounds the container falls back to 300 by 250 dp, which is 600 by 500
        // pixels at density 2.
        int height = 250;
        int width = 300;
        if (bounds != null) {
            height = bounds.getHeight();
            width = bounds.getWidth();
        }
        final FrameLayout container = webView.getContainer();
        final int finalHeight = height;
        final int finalWidth = width;
        webView.post(new Runnable() {
            @Override
            public void run() {
                container.getLayoutParams().height = (int) (finalHeight * density + 0.5f);
                container.getLayoutParams().width = (int) (finalWidth * density + 0.5f);
                container.requestLayout();
            }
        });
    }

    @Override
    public void onScrollChanged(VerveWebView view, int l, int t, int oldl, int oldt) {
        scrollY = t;
        // Until the fragment has a positive height, each scroll asks the page for its offset again
        // instead of recomputing the state.
        if (!visible) {
            requestOffset();
        } else {
            notifyOffset();
            updateVisibility();
        }
    }

    private void requestOffset() {
        if (webView != null) {
            webView.loadUrl("javascript: getInlineFragmentOffset();");
        }
    }

    @Override
    public void onVerveWebViewSizeChanged(VerveWebView webView, int w, int h, int oldw, int oldh) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Rect rect = new Rect();
        // The local visible rectangle is the on-screen part of the web view, so visibleHeight is
        // its visible height in pixels.
        webView.getLocalVisibleRect(rect);
        visibleHeight = Math.abs(rect.bottom - rect.top);
        updateVisibility();
    }

    private void updateVisibility() {
        if (visibleRect == null) {
            return;
        }
        notifyOffset();
        int state = 2;
        // State 1 means the fragment lies strictly inside the visible window and the window's
        // centre is below the fragment's centre; state 0 means the window is wholly above or below
        // it; any other case is 2. For example, scrollY 0, visibleHeight 1000 and a fragment from
        // 200 to 700 give 0 < 200, 1000 > 700 and 500 > 450, so state 1; scrollY 800 gives state
        // 0.
        int insideView = scrollY < visibleRect.top && scrollY + visibleHeight > visibleRect.bottom && scrollY + visibleHeight / 2 > visibleRect.top + (visibleRect.bottom - visibleRect.top) / 2 ? 1 : 0;
        if (insideView == 1) {
            state = 1;
        } else if (scrollY > visibleRect.bottom || scrollY + visibleHeight < visibleRect.top) {
            state = 0;
        }
        if (state != lastState) {
            applyState(state);
            lastState = state;
        }
    }

    private void applyState(int state){
        // In inline mode only state 1 reveals the ad; otherwise any change of state does.
        if (inlineMode) {
            // resetting the ad view is currently disabled.
            boolean allowReset = false;
            if (state == 1) {
                showAd();
            } else if (allowReset && state == 0 && contentHeight == 1 && !resizing) {
                resetForNewAd();
            }
        } else {
            showAd();
        }
    }

    private void showAd(){
        if (adReady && !shown) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.getContainer().setVisibility(View.VISIBLE);
                    webView.getInlineAdView().setVisibility(View.VISIBLE);
                    updateMiddleAdSize(showOnLoad);
                }
            });
            // shown is set before the posted task runs, so further calls cannot queue a second
            // reveal.
            shown = true;
        }
    }

    private void updateMiddleAdSize(boolean animated) {
        String json = null;
        if (bounds != null) {
            try {
                json = bounds.getJson();
            } catch (JSONException ex) {
            }
        }
        // The bounds JSON is passed as a single-quoted string, or as undefined when there are
        // none; with no bounds and animated false the call is setMiddleAdLoadedSize(undefined,
        // false).
        webView.loadUrl(String.format("javascript: setMiddleAdLoadedSize(%s, %s);", json == null ? "undefined" : "'"+json+"'", String.valueOf(animated)));
    }

    void setOffsetCallback(OffsetCallback callback) {
        this.offsetCallback = callback;
    }

    void setResetCallback(ResetCallback callback) {
        this.resetCallback = callback;
    }

    public void markCanShowAd() {
        webView.loadUrl("javascript: setCanShowAd();");
        adReady = true;
        // Requesting the offset at once lets a fresh rectangle arrive, which gives
        // updateVisibility a chance to show the ad.
        requestOffset();
    }

    void clearCallbacks() {
        resetCallback = null;
        offsetCallback = null;
    }

    private void notifyOffset() {
        if (visibleRect != null && offsetCallback != null) {
            offsetCallback.onOffset(visibleRect.left, visibleRect.top, false);
        }
    }
    private void resetForNewAd(){
        if (resetCallback != null) {
            // Clears the flags so a later markCanShowAd can reveal the next ad.
            webView.loadUrl("javascript: resetForNewAd();");
            visible = false;
            shown = false;
            adReady = false;
            bounds = null;
            webView.getContainer().setVisibility(View.GONE);
            resetCallback.onReset();
        }
    }

    @Override
    public void onAdRequestNewBounds(ResizeBounds bounds, boolean animation, final CompletionHandler completionHandler) {
        DisplayMetrics displayMetrics = webView.getResources().getDisplayMetrics();
        int pxWidth = displayMetrics.widthPixels;
        int pxHeight = displayMetrics.heightPixels;
        // Screen pixels are converted to dp for comparison with the bounds; 1080 by 2340 pixels at
        // density 2.625 become 411 by 891 dp, so 300 by 250 is accepted, while a width of 500 is
        // refused and the whole screen is offered back.
        final int dpHeight = (int)(pxHeight / density);
        final int dpWidth  = (int)(pxWidth  / density);
        if (bounds.getHeight() <= 0 || bounds.getWidth() <= 0 || bounds.getHeight() > dpHeight || bounds.getWidth() > dpWidth) {
            this.bounds = null;
            completionHandler.complete(false, new ResizeBounds(0,0, dpWidth, dpHeight));
        } else {
            this.bounds = bounds;
            // Bounds accepted before the ad is shown are only stored; showAd applies them later.
            if (shown) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMiddleAdSize(animation);
                    }
                });
                completionHandler.complete(true, null);
            }
        }
    }

    interface OffsetCallback {
        void onOffset(int x, int y, boolean animated);
    }

    interface ResetCallback {
        void onReset();
    }
}
