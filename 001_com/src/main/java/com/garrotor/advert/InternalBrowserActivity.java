/*
 * Shows a URL in an in-app WebView with back, forward and close controls. The static open checks
 * the URL and starts this activity with the URL in an intent extra; onCreate inflates the layout,
 * and initViews wires the buttons, configures the WebView and loads that extra. A navigation that
 * a chain of scheme, store, external-app and deep-link handlers accepts is taken out of the
 * WebView, and any other URL loads in place. The back and forward buttons are refreshed each time
 * a page finishes, and a progress bar tracks each load.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.garrotor.advert.internal.browser.DeepLinkHandler;
import com.garrotor.advert.internal.browser.ExternalAppHandler;
import com.garrotor.advert.internal.browser.SchemeHandler;
import com.garrotor.advert.internal.browser.StoreHandler;
import com.garrotor.advert.internal.browser.UrlOpener;

@SuppressWarnings("WeakerAccess")
public class InternalBrowserActivity extends AppCompatActivity {
    /**
     * Intent extra key under which open stores the URL and initViews reads it back.
     */
    private static final String kInternalBrowserActivityExtraUrl = "InternalBrowserActivity.Url";

    private WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;
    @SuppressWarnings("NotNullFieldNotInitialized")
    private ProgressBar progressBar;

    /**
     * Returns false without starting anything when URLUtil rejects the URL; otherwise starts the
     * activity from the given context and returns true.
     */
    public static boolean open(@NonNull Context context, @NonNull String url) {
        if (!URLUtil.isValidUrl(url)) {
            return false;
        } else {

            Intent intent = new Intent(context, InternalBrowserActivity.class);
            intent.putExtra(kInternalBrowserActivityExtraUrl, url);
            context.startActivity(intent);
        }

        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verve_internal_browser_activity);
        initViews();
    }

    private void initViews() {

        webView = findViewById(R.id.verveInternalBrowserWebView);
        progressBar = findViewById(R.id.progressBar);

        backButton = findViewById(R.id.bottomControlsBack);
        forwardButton = findViewById(R.id.bottomControlsForward);
        // Runs before any page has loaded, so with no history yet both buttons start disabled and
        // tinted.
        updateNavigationButtons();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });

        findViewById(R.id.bottomControlsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The clients are installed before loadUrl, so the first page's redirects and progress
        // already pass through them.
        configureWebView(webView);
        String url = getIntent().getStringExtra(kInternalBrowserActivityExtraUrl);
        webView.loadUrl(url);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes the WebView load pages from the network instead of its cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at the start of each page load; onProgressChanged hides it again once
                // progress reaches 100.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // History may have changed with this page, so the back and forward states are
                // recomputed here.
                updateNavigationButtons();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops this WebView from loading a URL that one of the handlers
                // has taken.
                if (openExternal(view.getContext(), url)) return true;

                return super.shouldOverrideUrlLoading(view, url);
            }

            // Newer platforms call this overload and older ones call the String overload; both
            // route through openExternal.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or a null URL gives a null url, which openExternal reports as not
                // handled.
                String url = (request != null && request.getUrl() != null) ? request.getUrl().toString() : null;

                if (openExternal(view.getContext(), url)) return true;

                return super.shouldOverrideUrlLoading(view, request);
            }

            // Builds a new UrlOpener on every navigation, with its four handlers added in this
            // order, and returns opener.open's result.
            private boolean openExternal(Context context, String url) {
                if (url != null) {
                    UrlOpener opener = new UrlOpener();
                    opener.addHandler(new SchemeHandler(context, null));
                    opener.addHandler(new StoreHandler(context, null));
                    opener.addHandler(new ExternalAppHandler(context, null));
                    opener.addHandler(new DeepLinkHandler(context, null));

                    return opener.open(url);
                }

                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
                // At 100 the page has fully loaded, so the bar stays hidden until the next
                // onPageStarted.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateNavigationButtons() {
        updateButtonState(backButton, webView.canGoBack());
        updateButtonState(forwardButton, webView.canGoForward());
    }

    /**
     * A disabled button has its icon tinted with translucent black using SRC_ATOP, and enabling it
     * clears that tint.
     */
    private void updateButtonState(@NonNull ImageButton button, boolean enabled) {
        button.setEnabled(enabled);

        if (enabled) {
            button.getDrawable().clearColorFilter();
        } else {
            button.getDrawable().setColorFilter(Color.parseColor("#85000000"), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // On Android 10 only, when this activity is the task root and the fragment back stack
            // is empty, it finishes with finishAfterTransition instead of the default back
            // handling; if anything here throws, the catch falls back to super.onBackPressed.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finishAfterTransition();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable e) {
            super.onBackPressed();
        }
    }
}
