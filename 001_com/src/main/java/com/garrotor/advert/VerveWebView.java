package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

/**
 * Wraps an AdWebView in a RelativeLayout inside this ScrollView, and reports scroll and size
 * changes to an optional listener.
 */
public class VerveWebView extends ScrollView implements AdWebView.InternalLoadListener {
    private AdWebView webView;
    private int pendingWidth;
    private int pendingHeight;
    private OnVerveWebViewScrollListener scrollListener;

    public VerveWebView(Context context) {
        super(context);
        webView = new AdWebView(context);
        setupLayout();
    }

    public VerveWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new AdWebView(context);
        setupLayout();
    }

    public VerveWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        webView = new AdWebView(context);
        setupLayout();
    }

    /**
     * A ScrollView accepts only one direct child. removeAllViews() must run before this is called
     * again on the same view.
     */
    private void setupLayout() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout adContainer = new RelativeLayout(getContext());
        adContainer.addView(webView, layoutParams);
        this.addView(adContainer, layoutParams);
        webView.setViewReference(this); // give webview reference to this view
    }

    /**
     * Only these five settings move to the new view.
     */
    private void recreateWebView() {
        AdWebView newView = new AdWebView(getContext());
        newView.setKeyword(webView.getKeyword());
        newView.setAdjustMargins(webView.isAdjustMargins());
        newView.setCategory(webView.getCategory());
        newView.setAdPosition(webView.getAdPosition());
        newView.setInlineEnabled(webView.isInlineEnabled());

        removeAllViews();
        this.webView = newView;
    }

    public void setScrollListener(OnVerveWebViewScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        // listener must be non-null. It immediately gets the size recorded before it was set,
        // which is 0 x 0 if none was, with old sizes reported as 0.
        scrollListener.onVerveWebViewSizeChanged(this, pendingWidth, pendingHeight, 0, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != scrollListener) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (null != scrollListener) {
            scrollListener.onVerveWebViewSizeChanged(this, w, h, oldw, oldh);
        } else {
            // Sizes are kept only while no listener is set. After that, the listener receives them
            // directly.
            pendingWidth = w;
            pendingHeight = h;
        }
    }

    public void setDoAnimate(boolean doAnimate) {
        webView.setAdjustMargins(doAnimate);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // An already loaded view is replaced, not reused, for new content.
        if (webView.isLoaded()) {
            recreateWebView();
            setupLayout();
        }

        // Set on every load because a recreated view starts without it.
        webView.setInternalListener(this); // Set this view as the additional listener
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void setAdViewLocationPercentage(int percentage) {
        // Percentages outside 0..100 are ignored.
        if (percentage >= 0 && percentage <= 100) {
            webView.setAdPosition(percentage);
        }
    }

    public void setAdKeyword(String keyword) {
        webView.setKeyword(keyword);
    }

    /**
     * Assigns the new Category to AdWebView
     *
     * @param category {@link Category} single Category
     */
    public void setAdCategory(Category category) {
        webView.setCategory(category);
    }

    /**
     * Temporarily blocks ad rendering to give you time to calculate your webview coordinates
     * You can use {@link OnVerveWebViewScrollListener#onScrollChanged(VerveWebView, int, int, int, int)} or
     * {@link OnVerveWebViewScrollListener#onVerveWebViewSizeChanged(VerveWebView, int, int, int, int)} to monitor layout change<br/>
     * When the layout no longer moves call {@link #setWaitForUserViewPort(boolean)} with false argument
     *
     * @param waitForUserViewPort <code>true</code> to keep blocking until you're sure UI has finished laying out, <code>false</code> to release
     */
    public void setWaitForUserViewPort(boolean waitForUserViewPort) {
        // true keeps ad rendering blocked and false releases it.
        webView.setInlineEnabled(waitForUserViewPort);
    }

    public WebView getWebView() {
        return webView;
    }

    // Called internally when the WebView has loaded
    @Override
    public void onVerveWebViewInternalLoaded() {
        // Scroll tracking starts only after the content has loaded.
        webView.attachScrollListener(this);
    }

    /**
     * Sets click listener for this ad
     *
     * @param listener AdClickListener
     */
    public void setAdClickedListener(@Nullable AdClickedListener listener) {
        webView.setClickListener(listener);
    }

    /**
     * Sets listener for this ad
     *
     * @param listener AdListener
     */
    public void setAdListener(@Nullable AdListener listener) {
        webView.setAdListener(listener);
    }

    public interface OnVerveWebViewScrollListener {
        void onVerveWebViewSizeChanged(VerveWebView view, int w, int h, int oldw, int oldh);

        void onScrollChanged(VerveWebView view, int l, int t, int oldl, int oldt);
    }
}
