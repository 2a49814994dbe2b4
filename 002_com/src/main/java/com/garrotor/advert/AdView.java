/*
 * Fetches ads through a VerveAdApi, renders each one as HTML in an MraidWebView hosted inside this
 * FrameLayout, and handles MRAID expand, resize and close. A call to requestAd checks canLoadAd,
 * stamps the request with size and placement flags, and hands it to the API with an
 * AdListenerAdapter. That adapter routes results into adLoaded, adFailed or adEmpty, and adLoaded
 * reaches showAd through loadAd. showAd releases the previous web view and picks a raw, tracking
 * or regular template, and ensureWebView then lazily builds a new web view, MraidController and JS
 * bridge together. webView and mraidBridge are created and nulled as a pair, while expandContainer
 * and savedLayoutParams hold resize state until closeExpand. The host Activity must forward
 * onResume and onPause, and window attach and detach reload or release inline ads.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrotor.advert.geofence.GeofenceUtils;
import com.garrotor.advert.internal.AdJsBridge;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdSdkState;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.ActivityClassNames;
import com.garrotor.advert.internal.ClickTrackable;
import com.garrotor.advert.internal.ClickListenerAdapter;
import com.garrotor.advert.internal.CloseButton;
import com.garrotor.advert.internal.ExpandedAdActivity;
import com.garrotor.advert.internal.LayoutChangeListener;
import com.garrotor.advert.internal.MraidLayoutListener;
import com.garrotor.advert.internal.MraidController;
import com.garrotor.advert.internal.MraidWebView;
import com.garrotor.advert.internal.MraidWebViewClient;
import com.garrotor.advert.internal.RemoveViewRunnable;
import com.garrotor.advert.internal.ScreenshotTask;
import com.garrotor.advert.internal.ScrollChangeListener;
import com.garrotor.advert.internal.ZipUtils;
import com.garrotor.advert.internal.mraid.ResizeProperties2;
import com.garrotor.advert.internal.mraid.ResizeRequest;
import com.garrotor.advert.internal.mraid.Rectangle;
import com.garrotor.advert.internal.urlhandlers.MarketUrlHandler;
import com.garrotor.advert.internal.urlhandlers.SmsHandler;
import com.garrotor.advert.internal.urlhandlers.TelHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandlerRegistry;
import com.garrotor.advert.internal.video.VideoChromeClient;
import com.garrotor.advert.resources.AdResources;
import com.garrotor.advert.resources.HtmlTemplatePhone;
import com.garrotor.advert.resources.HtmlTemplateTablet;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad view that loads ads into a web view and supports MRAID expand and resize.
 */
public class AdView extends FrameLayout
{
    /** The base url used for the templates loaded into the web view **/
    private static final String TEMPLATE_BASE_URL = "http://template.baseurl/";

    /** The base url to use for ad requests when none provided **/
    private static final String DEFAULT_AD_URL = "http://ads.example/banner";

    private static final boolean ENABLED = true;

    /**
     * Set by the constructors, usually through resolveApi, and possibly shared with other AdViews
     * that use the same base URL, so URL changes made here reach them too.
     */
    private VerveAdApi adApi;
    private String scheme;
    /**
     * currentRequest is the in-flight request that cancelAdRequest cancels and every API callback
     * clears; lastRequest survives completion and feeds the feedback body and the location in the
     * injected environment info.
     */
    private AdRequest currentRequest, lastRequest;
    protected MraidWebView webView;
    /**
     * Both flags are set only by the private requestAd overload; the public requestAd always
     * passes false for them.
     */
    private boolean showFeedbackButton = false;
    private boolean adminMode = false;
    private Ad currentAd;
    private MRAIDListener mraidListener;

    private MraidController.MraidHandler mraidCloseListener;
    /**
     * Percent used by configureWebView both to enlarge the web view box (only at 100 or more) and
     * to compute the WebView initial scale.
     */
    private int initialScalePercent = 100;

    protected AdSize adSize = AdSize.BANNER;
    protected FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;
    /**
     * The splash and interstitial flags are never set in this class; they choose the MRAID
     * placement type, full-screen sizing, the raw template and whether detach releases the web
     * view.
     */
    protected boolean autoHide = false, isSplashAdView = false, isInterstitialAdView = false, overrideUrlLoading = true;
    /**
     * Gates loadAd for inline ads, which only render while attached; it also blocks new loads for
     * an attached interstitial in canLoadAd.
     */
    private boolean attachedToWindow;
    /**
     * paused is read by the screenshot runnable to stop capturing; visibleToUser mirrors
     * setVisibility and pageFinished is set once a page finishes loading.
     */
    private boolean visibleToUser, pageFinished, paused;
    private AdListener adListener;
    private String customQuery;
    private AdClickedListener adClickedListener;
    /**
     * Held weakly so adapters created per expand can be collected; cleared references are pruned
     * in notifyClickListeners.
     */
    private List<WeakReference<ClickTrackable>> weakClickListeners = new ArrayList<WeakReference<ClickTrackable>>();
    private OnLeaveApplicationListener leaveAppListener;

    protected Button feedbackButton;

    private boolean scrollListenerAdded = false, hardwareAccelerated = false;

    /**
     * Static, so one capture in any AdView delays captures in every other; it is read and written
     * through the synchronized accessors below.
     */
    private static boolean screenshotInProgress = false;
    /**
     * Set just before expand starts the expanded activity and cleared in onResume, so the onPause
     * caused by that launch does not report the ad as hidden.
     */
    private boolean activityLaunched = false;

    /**
     * Non-null only while a resized ad is shown in a container on the root view; closeExpandIfOpen
     * uses it as the "resized" flag.
     */
    private FrameLayout expandContainer;

    /**
     * Layout params the web view had inside this view before resizeWebView moved it; closeExpand
     * puts them back.
     */
    private ViewGroup.LayoutParams savedLayoutParams;

    /**
     * Copy of this view's background while it is replaced by a transparent one during expand or
     * resize; null means nothing is hidden.
     */
    private Drawable savedBackground;

    /**
     * Added lazily on the first global layout pass, see GlobalLayoutDispatcher.
     */
    private OnScrollChangedListener scrollListener = new ScrollChangeListener(this);
    /** Controller manages the layout listeners ordering **/
    private GlobalLayoutDispatcher globalLayoutListener = new GlobalLayoutDispatcher();

    /** Basic layout listeners, always registered **/
    private OnGlobalLayoutListener[] layoutListeners = {
        new LayoutChangeListener(this),
        new MraidLayoutListener(this),
    };

    /** Provides an ability to cache and reuse verveAdApi instances **/
    private static final HashMap<String, WeakReference<VerveAdApi>> apiCache = new HashMap<String, WeakReference<VerveAdApi>>();
    /**
     * Created only in ensureWebView together with webView and nulled with it in releaseResources;
     * many methods treat null as "no ad rendered yet".
     */
    protected MraidController mraidBridge;

    /**
     * Handler, runnable and listener of the admin-mode screenshot; all are dropped together by
     * cancelScreenshot.
     */
    private Handler handler;
    private ScreenshotTask screenshotTask;
    private Runnable screenshotRunnable;
    private ScreenshotTask.Listener screenshotCallback;
    private AdJsBridge webViewHelper;

    /** The constructor used by LayoutInflater. */
    public AdView(Context context, AttributeSet attrs) {
        // The super call must run first, so field initializers have already run but adApi is still
        // null when resolveApi is called below.
        super(context, attrs);

        // Throws IllegalArgumentException outside the layout editor unless the context is an
        // Activity; later casts to Activity rely on this.
        checkContext(context);

        if ( !isInEditMode() ) {
            // Each attribute is looked up under the apk/lib namespace URI first and falls back to
            // the bare package namespace when absent.
            String baseUrl = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "base_url");
            if (baseUrl == null)
                baseUrl = attrs.getAttributeValue("com.garrotor.advert", "base_url");
            String adKeyword = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "ad_keyword");
            if (adKeyword == null)
                adKeyword = attrs.getAttributeValue("com.garrotor.advert", "ad_keyword");
            // ad_size is matched against AdSize.getConstantNames() and yields that name's index, 0
            // when missing, and a 0 from the first namespace triggers the second lookup. The index
            // is then used directly as a position in AdSize.values(), so the third listed name
            // selects AdSize.values()[2].
            int adSize = attrs.getAttributeListValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "ad_size", AdSize.getConstantNames(), 0);
            if (adSize == 0) {
                adSize = attrs.getAttributeListValue("com.garrotor.advert", "ad_size", AdSize.getConstantNames(), 0);
            }

            // Put the keyword in the URL
            baseUrl = buildAdUrl(baseUrl, adKeyword);

            adApi = resolveApi(baseUrl);
            this.adSize = AdSize.values()[adSize];
        } else {
            // In the layout editor no API is created; a white 50 dp placeholder child stands in,
            // and draw() writes a label over it.
            View v = new View(context);
            LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, AdUtils.dpToPx(getContext(), 50));
            setBackgroundColor(Color.WHITE);
            addView(v, l);
        }

        // Every constructor registers the dispatcher that drives the layout listeners and the lazy
        // scroll listener.
        registerLayoutListener();
        addDebugLabel(context);
    }

    /** Creates an AdView using the default base URL. */
    public AdView(Context context) {
        super(context);

        checkContext(context);

        // Shares a cached API instance with any other live AdView created for the default URL.
        adApi = resolveApi(DEFAULT_AD_URL);

        registerLayoutListener();
        addDebugLabel(context);
    }

    /**
     * Creates an AdView with the corresponding base URL.
     *
     * @param baseUrl the base URL to use for ad requests
     */
    @Deprecated
    public AdView(Context context, String baseUrl)
    {
        super(context);

        checkContext(context);

        adApi = resolveApi(baseUrl);

        registerLayoutListener();
        addDebugLabel(context);
    }

    /**
     * Creates an AdView using the corresponding {@link VerveAdApi}.
     *
     * @param adApi The API instance used to fetch ads
     */
    public AdView(Context context, VerveAdApi adApi)
    {
        // The given instance is stored directly and never put into the shared cache.
        super(context);

        checkContext(context);

        this.adApi = adApi;

        registerLayoutListener();
        addDebugLabel(context);
    }

    private String buildAdUrl(String baseUrl, String adKeyword) {
        if (baseUrl == null) {
            // use the default url
            baseUrl = DEFAULT_AD_URL;
        }

        if (!TextUtils.isEmpty(adKeyword)) {
            // An existing b parameter is rewritten in place; otherwise "&" or "?" is chosen by
            // whether a query string already exists.
            if (baseUrl.contains("?b=") || baseUrl.contains("&b=")) {
                // replace the keyword part of the url
                baseUrl = baseUrl.replaceAll("([?&]b=)[^?&]*", "$1" + adKeyword);
            } else {
                // add the keyword
                baseUrl += baseUrl.contains("?") ? "&" : "?";
                baseUrl += "b=" + adKeyword;
            }
        }

        return baseUrl;
    }

    /**
     * Skipped in edit mode because the layout editor does not supply an Activity.
     */
    private void checkContext(Context context) {
        if (!(context instanceof Activity) && !isInEditMode()) {
            throw new IllegalArgumentException("Context must be Activity!");
        }
    }

    /**
     * The SDK level is checked before the Activity cast and the acceleration query; protected so
     * subclasses can change detection.
     */
    protected boolean detectHardwareAcceleration(Context context) {
        return Build.VERSION.SDK_INT >= 11 && AdUtils.isHardwareAccelerated((Activity)context);
    }

    /**
     * Called from onResume; the bridge only receives the value if a web view exists, and a later
     * bridge does not get it until the next resume.
     */
    private void updateHardwareAcceleration(Context context) {
        hardwareAccelerated = detectHardwareAcceleration(context);

        if (mraidBridge != null) {
            mraidBridge.getDeviceInfo().setHardwareAccelerated(hardwareAccelerated);
        }

        AdLog.debug("AdView hardware accelerated: " + hardwareAccelerated);
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private void syncVisibility() {
        notifyVisibility(getVisibility());
    }

    /**
     * A no-op until ensureWebView has created the bridge.
     */
    private void notifyVisibility(int visibility) {
        if (mraidBridge == null) {
            return;
        }

        mraidBridge.onVisibilityChanged(visibility);
    }

    void closeExpandIfOpen() {
        if (expandContainer != null) {
            closeExpand();
        }
    }

    /** Registers a scroll listener once **/
    private void registerScrollListener() {
        // The flag keeps the same listener from being added on every layout pass.
        if (scrollListenerAdded) {
            return;
        }

        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        scrollListenerAdded = true;
    }

    /**
     * Precondition: expandContainer is non-null, which closeExpandIfOpen checks. The container is
     * emptied first so the web view has no parent and can be re-added here.
     */
    @SuppressLint("NewApi")
    void closeExpand() {
        expandContainer.removeAllViews();
        ViewParent parent = expandContainer.getParent();

        // Removal from the root view is posted rather than done inline, so the parent's hierarchy
        // is not changed during the current call.
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).post(new RemoveViewRunnable(expandContainer));
        }

        if (webView != null) {
            // Index 1 places the web view just above the transparent view that configureWebView
            // put at index 0; nothing is re-added when the web view was already released.
            addView(webView, 1, savedLayoutParams);
        }

        // Clearing these returns the view to the non-resized state that closeExpandIfOpen and
        // resizeWebView test for.
        savedLayoutParams = null;
        expandContainer = null;
        mraidCloseListener = null;

        restoreBackground();
    }

    @SuppressLint("NewApi")
    private void hideBackground() {
        Drawable currentBg = getBackground();

        // Returns early when a background is already saved, so a second hide never overwrites the
        // original with the transparent replacement.
        if (currentBg == null || savedBackground != null) {
            return;
        }

        // A fresh drawable from the constant state is kept so the original can be restored even
        // after the transparent one replaces it.
        savedBackground = currentBg.getConstantState().newDrawable();

        // Below API 16 only the deprecated setter exists.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        } else {
            setBackground(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        }
    }

    @SuppressLint("NewApi")
    private void restoreBackground() {
        if (savedBackground == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(savedBackground);
        } else {
            setBackground(savedBackground);
        }

        savedBackground = null;
    }

    /**
     * Returns an API already set on this view unchanged. Otherwise it reuses the live instance
     * cached for this exact base URL, or creates one on the application context and caches it
     * weakly, so instances disappear once no AdView holds them.
     */
    private VerveAdApi resolveApi(String baseUrl) {
        if (adApi != null) {
            return adApi;
        }

        VerveAdApi api;

        WeakReference<VerveAdApi> ref = apiCache.get(baseUrl);

        if (ref != null && ref.get() != null) {
            api = ref.get();
        } else {
            api = new VerveAdApi(getContext().getApplicationContext());
            apiCache.put(baseUrl, new WeakReference<VerveAdApi>(api));
        }

        // cleanup unused
        Iterator<Map.Entry<String, WeakReference<VerveAdApi>>> iterator = apiCache.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, WeakReference<VerveAdApi>> entry = iterator.next();
            if (entry.getValue().get() == null) {
                iterator.remove();
            }
        }

        // The base URL is set even on a cached instance, which is a no-change write because the
        // cache key is the same URL.
        api.setBaseAdUrl(baseUrl);
        return api;
    }

    /** Creates the web view on first use and adds it to the view hierarchy **/
    MraidWebView ensureWebView() {
        // On reuse only the injected environment script is refreshed, since lastRequest, scheme or
        // admin mode may have changed since creation.
        if (webView != null) {
            // update js support info
            webView.setInjectedJs(buildEnvInfo());
            return webView;
        }

        // The cast relies on checkContext having required an Activity.
        webView = new MraidWebView((Activity) getContext());

        // inject js support info ASAP
        webView.setInjectedJs(buildEnvInfo());

        webView.setWebChromeClient(new VideoChromeClient(webView));

        // Interstitial takes precedence over splash when both flags are set; otherwise the ad is
        // inline.
        MraidController.PlacementType type = MraidController.PlacementType.INLINE;

        if (isInterstitialAdView) {
            type = MraidController.PlacementType.INTERSTITIAL;
        } else if (isSplashAdView) {
            type = MraidController.PlacementType.SPLASH_AD;
        }

        // The bridge and JS helper must exist before configureWebView, whose web view client is
        // built around mraidBridge.
        mraidBridge = new MraidController(type, this, webView);
        mraidBridge.setMraidListener(new MraidListenerForwarder());
        mraidBridge.addJavascriptInterface(webView);

        webViewHelper = new AdJsBridge(this, webView);
        webViewHelper.attachJavascriptInterface(webView);

        configureWebView();
        return webView;
    }

    @SuppressWarnings("deprecation")
    private void configureWebView() {
        int width, height;
        // Full-screen ads fill the parent; inline ads use the AdSize pixel size, enlarged when the
        // scale percent is 100 or more.
        if(isFullscreenAd()){
            width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = adSize.getWidthInPixels(getContext());
            height = adSize.getHeightInPixels(getContext());

            // Example: a 320 px wide banner at 150 percent becomes 480 px wide, while at 80
            // percent it stays 320 px. MATCH_PARENT sizes are not multiplied.
            if (initialScalePercent >= 100) {
                if (width != android.view.ViewGroup.LayoutParams.MATCH_PARENT) {
                    width = (width * initialScalePercent) / 100;
                }

                if (height != android.view.ViewGroup.LayoutParams.MATCH_PARENT) {
                    height = (height * initialScalePercent) / 100;
                }
            }
        }

        float density = getContext().getResources().getDisplayMetrics().density;
        // normalize the initial scale with the actual density and apply the percent
        webView.setInitialScale(initialScalePercent < 100 ? (int) (density * 100) : (int) (initialScalePercent * density));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // transparent view kept one position behind the web view
        View webViewParent = new View(getContext());
        webViewParent.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        addView(webViewParent, 0, new LayoutParams(width, height, Gravity.CENTER));
        addView(webView, 1, new LayoutParams(width, height, Gravity.CENTER));

        WebSettings settings = webView.getSettings();

        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);

        // Plugin state is only set on API 18 and below.
        if (Build.VERSION.SDK_INT <= 18) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        // No caching, so each ad page is loaded fresh.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Multiple windows are supported only when URL loading is overridden.
        settings.setSupportMultipleWindows(overrideUrlLoading());

        webView.setWebViewClient(new MraidWebViewClient(mraidBridge) {
            @Override
            public void onPageFinished(WebView view, String url) {
                AdLog.debug("onPageFinished " + url);
                // The parent client runs before the view's own page-finished handling.
                super.onPageFinished(view, url);
                adPageFinished();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdLog.debug("shouldOverrideUrlLoading " + url);

                // The handlers below get first say; only unhandled URLs reach the parent client's
                // logic.
                if (shouldOverrideUrl(view, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrl(WebView view, String url) {
                // A fresh registry is built per navigation, with every handler reporting a trigger
                // as leaving the application.
                UrlHandlerRegistry registry = new UrlHandlerRegistry();
                UrlHandler.Listener listener = new UrlHandler.Listener() {
                    @Override
                    public void onTriggered() {
                        AdView.this.onLeaveApplication();
                    }
                };

                // Without overriding, only SMS and phone URLs are intercepted.
                if (!overrideUrlLoading()) {
                    registry.add(new SmsHandler(getContext(), listener));
                    registry.add(new TelHandler(getContext(), listener));
                } else {
                    String clickUrl = null;

                    // Raw-response ads keep the URL actually navigated, while other ads always
                    // send the user to their clickthrough URL whatever link was tapped.
                    if (currentAd != null) {
                        if (currentAd.useRawResponse()) {
                            clickUrl = url;
                        } else if (currentAd.getClickthroughUrl() != null) {
                            clickUrl = currentAd.getClickthroughUrl().toString();
                        } else {
                            AdLog.debug("WTF!? currentAd.getClickthroughUrl is null");
                        }
                    } else {
                        AdLog.debug("WTF!? currentAd is null");
                    }

                    // With no click URL the navigation is reported as handled, so the web view
                    // loads nothing.
                    if (clickUrl == null) {
                        return true;
                    } else {
                        url = clickUrl;
                    }

                    // The click handler is added first so the app's AdClickedListener sees the URL
                    // before the SMS, phone and market handlers.
                    registry.add(new UrlClickHandler());
                    registry.add(new SmsHandler(getContext(), listener));
                    registry.add(new TelHandler(getContext(), listener));
                    registry.add(new MarketUrlHandler(getContext(), listener));
                }

                // The handler result decides whether the web view itself skips loading the URL.
                return registry.dispatch(url);
            }

            class UrlClickHandler extends UrlHandler {
                public UrlClickHandler() {
                    super(null);
                }

                @Override
                public boolean handleUrl(String url) {
                    // Handles the click only when an AdClickedListener is set, and that listener's
                    // return value decides; a null URL is never handled here.
                    if (adClickedListener != null && url != null) {
                        return adClickedListener.onAdClicked(currentAd, Uri.parse(url));
                    }

                    return false;
                }
            };

            @Override
            public MraidController.ViewState getState() {
                return MraidController.ViewState.DEFAULT;
            }
        });
    }

    private void addFeedbackButton(Context context) {
        // Created only once, hidden until updateFeedbackVisibility shows it.
        if (null != feedbackButton) {
            return;
        }
        feedbackButton = new Button(context);
        feedbackButton.setVisibility(View.GONE);
        feedbackButton.setText(getFeedbackButtonText());
        feedbackButton.setTextSize(10);
        int padding = AdUtils.dpToPx(getContext(), 10);
        feedbackButton.setPadding(padding, 0, padding, 0);
        feedbackButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AdLog.debug("Send Ad Feedback");
                String emailto = getFeedbackEmail();
                String subject = getFeedbackSubject();
                String body = buildFeedbackBody();

                // folder holding the files to attach
                String attachmentFolder = ScreenshotTask.getStorageDir(AdView.this.getContext());

                // folder and file name of the zip file
                String sharedFolder = AdUtils.joinPath(new String[]{Environment.getExternalStorageDirectory().getPath(), "AdFeedbackFolder"});
                AdUtils.ensureDirectory(new File(sharedFolder));
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String fileName = String.format("%s%s%s", dateformat.format(new Date()), "_ad_feedback", ".zip");
                String zipFileName = AdUtils.joinPath(new String[]{sharedFolder, fileName});

                List<File> fileList = null;
                try {
                    fileList = AdUtils.listFiles(new File(attachmentFolder));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // The attachment is used only when at least one file exists and zipFiles reports
                // success.
                boolean haveAdAttachment = false;
                if (fileList != null && fileList.size() > 0) {
                    String[] filePaths = new String[fileList.size()];
                    for (int i = 0; i < fileList.size(); i++) {
                        filePaths[i] = fileList.get(i).getPath();
                    }
                    haveAdAttachment = ZipUtils.zipFiles(filePaths, zipFileName);
                }

                boolean haveScreenshot = false;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, new String[] { emailto }).putExtra(
                        Intent.EXTRA_SUBJECT, subject);

                // With an attachment the body is a fixed line and the zip is attached as a file
                // URI; otherwise buildFeedbackBody's text is sent, which is null before the first
                // request.
                if (haveAdAttachment || haveScreenshot) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "The attached file contains Ad Feedback information.");
                    Uri uriToImage = Uri.parse(zipFileName);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + uriToImage));
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                }
                Intent chooserIntent = Intent.createChooser(sendIntent, getFeedbackButtonText());
                // NEW_TASK lets the chooser start from this context.
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(chooserIntent);
            }
        });

        // 30 dp tall and horizontally centered on top of the ad.
        addView(feedbackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(getContext(), 30), Gravity.CENTER_HORIZONTAL));
        invalidate();
    }

    private String getFeedbackButtonText() {
        try {
            // getIdentifier returns 0 for a missing resource and getString(0) throws, so the catch
            // supplies the built-in text; the same pattern applies to the email, subject and body
            // resources.
            String buttonText = getContext().getResources().getString(
                    getContext().getResources().getIdentifier("ad_feedback_button", "string", getContext().getPackageName()));
            return buttonText;
        } catch (Exception e1) {
            AdLog.debug("get string \"ad_feedback_button\" failed");
            return "Ad Feedback";
        }
    }

    private String getFeedbackEmail() {
        try {
            String emailto = getContext().getResources().getString(
                    getContext().getResources().getIdentifier("ad_feedback_to", "string", getContext().getPackageName()));
            return emailto;
        } catch (Exception e1) {
            AdLog.debug("get string \"ad_feedback_to\" failed");
            return "feedback@support.example";
        }
    }

    private String getFeedbackSubject() {
        try {
            String subject = getContext().getResources().getString(
                    getContext().getResources().getIdentifier("ad_feedback_subject", "string", getContext().getPackageName()));
            return subject;
        } catch (Exception e1) {
            AdLog.debug("get string \"ad_feedback_subject\" failed");
            return "Ad Feedback";
        }
    }

    private String buildFeedbackBody() {
        // Without a previous request there is nothing to describe, and null is returned.
        if (null == lastRequest) {
            return null;
        }

        Resources resource = getContext().getResources();
        String packageName = getContext().getPackageName();

        String appName = "unknown application";
        try {
            appName = resource.getString(resource.getIdentifier("app_name", "string", packageName));
        } catch (Exception e1) {
            AdLog.debug("get string \"app_name\" failed");
        }

        String location = "unknown";
        // Location is described by GPS coordinates if present, else by postal code, else as
        // unknown, each with an app-resource format and a built-in fallback.
        if (null != lastRequest.getLocation()) {
            try {
                location = String.format(resource.getString(resource.getIdentifier(
                                "ad_feedback_location_gps", "string", packageName)),
                                lastRequest.getLocation().getLatitude(), lastRequest.getLocation().getLongitude());
            } catch (Exception e1) {
                AdLog.debug("get string \"ad_feedback_location_gps\" failed");
                location = String.format("lat: %f\r\nlong: %f", lastRequest.getLocation().getLatitude(), lastRequest.getLocation().getLongitude());
            }
        } else if (null != lastRequest.getPostal()) {
            try {
                location = String.format(resource.getString(resource.getIdentifier(
                                "ad_feedback_location_postal_code", "string", packageName)),
                                lastRequest.getPostal());
            } catch (Exception e1) {
                AdLog.debug("get string \"ad_feedback_location_postal_code\" failed");
                location = String.format("postal code: %s", lastRequest.getPostal());
            }
        } else {
            try {
                location = resource.getString(resource.getIdentifier(
                                "ad_feedback_location_unknown", "string", packageName));
            } catch (Exception e1) {
                AdLog.debug("get string \"ad_feedback_location_unknown\" failed");
                location = "unknown";
            }
        }

        // Built-in template with six %s slots: app name, package, time, location, request URL and
        // the raw ad response.
        String body = "\r\n\r\n-----\r\n\r\nApp Name:\r\n%s\r\n\r\nApp Package:\r\n%s\r\n\r\nUser's current time:\r\n%s\r\n\r\nUser's current location:\r\n%s\r\n\r\nAdCell query:\r\n%s\r\n\r\nRaw AdCell XML response:\r\n%s\r\n";
        try {
            body = resource.getString(resource.getIdentifier("ad_feedback_body", "string", packageName));
        } catch (Exception e1) {
            AdLog.debug("get string \"ad_feedback_body\" failed");
        }

        // Any failure here, such as a resource template with the wrong number of slots or no
        // current ad, yields an empty body instead of throwing.
        try {
            body = String.format(body, appName, packageName, new Date().toGMTString(), location, lastRequest.getRequestUrl(), currentAd.getAdcellXmlResponse());
        } catch (Exception e1) {
            body = "";
        }
        return body;
    }

    /**
     * Shifts each ASCII letter 13 places within its case and leaves other characters alone, so
     * applying it twice gives back the input; null yields null.
     */
    private String rot13(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if      (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'N' && c <= 'Z') c -= 13;
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Changes where all four sizes are zero are ignored.
        if (w != 0 || h != 0 || oldw != 0 || oldh != 0) {
            // The bridge is not told about size changes while the ad is expanded.
            if (mraidBridge != null && mraidBridge.getState2() != MraidController.ViewState.EXPANDED) {
                // interstitial ads are only notified once they had a previous size
                if (mraidBridge.getPlacementTypeValue() != MraidController.PlacementType.INTERSTITIAL || oldw != 0 || oldh != 0) {
                    mraidBridge.onSizeChanged(w, h);
                }
            }
        }
    }

    /** Adds the click listener that can also be garbage collected **/
    void addClickListener(ClickTrackable listener) {
        // Compared by identity, so adding the same listener twice keeps a single entry.
        for (WeakReference<ClickTrackable> ref: weakClickListeners) {
            if (ref.get() == listener) {
                return;
            }
        }

        weakClickListeners.add(new WeakReference<ClickTrackable>(listener));
    }

    /** Notifies all click listeners the ad click listener was changed **/
    private void notifyClickListeners() {
        // On removing a cleared reference the index steps back so the element that moved into slot
        // i is not skipped.
        for (int i = 0; i < weakClickListeners.size(); i++) {
            ClickTrackable ref = weakClickListeners.get(i).get();

            if (null != ref) {
                ref.setAdClickedListener(adClickedListener);
            } else {
                weakClickListeners.remove(i);
                i--;
            }
        }
    }

    /**
     * Returns <code>true</code> if a new load ad can be executed; <code>false</code> otherwise.
     */
    private boolean canLoadAd() {
        // No loading while AdSdkState reports active.
        if (AdSdkState.isActive()) {
            return false;
        }

        /* no new ad while expanded or while an attached interstitial is shown */
        if (mraidBridge != null) {
            // While expanded the user's interaction must not be replaced, and an attached
            // interstitial keeps its current ad.
            if (mraidBridge.getState2() == MraidController.ViewState.EXPANDED) {
                return false;
            } else if (attachedToWindow && isInterstitialAdView) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether a new ad load can be executed, triggering <code>onAdError</code> if it cannot.
     *
     * @return <code>true</code> if a new load ad can be executed; <code>false</code> otherwise.
     */
    private boolean checkCanLoad(AdListener adListener) {
        // A refused load is reported to the listener as a CANCELED error, so callers only need to
        // check the return value.
        boolean canLoad = canLoadAd();
        if (null != adListener && !canLoad) {
            adListener.onAdError(new AdError(AdError.Error.CANCELED, new IllegalStateException(
                            "Cannot load new ads during the expand state (so that user can complete any desired interactions with the ad without interruption).")));
        }
        return canLoad;
    }

    private boolean isFullscreenAd() {
        return isInterstitialAdView || isSplashAdView;
    }

    private boolean overrideUrlLoading() {
        return overrideUrlLoading;
    }

    /**
     * Show an ad.
     *
     * @param ad the ad instance to load
     */
    protected void showAd(Ad ad)
    {
        // The previous web view and bridge are released first, so each ad gets a fresh web view
        // from ensureWebView.
        releaseResources();

        if (ad == null) {
            AdLog.debug("No ad to display");
            return;
        }
        currentAd = ad;


        // choose a tastiest template
        if (ad.useRawResponse()) {
            loadRawAd(ad);
        } else if (ad.getTrackingUrl() != null) {
            loadTrackingAd(ad);
        } else {
            loadRegularAd(ad);
        }
        updateFeedbackVisibility();
    }

    private void loadTestPage() {
        // Loads a bundled test template through the same base URL as the ad templates.
        String converted = AdResources.loadTestTemplate(getContext(), R.raw.vrvsdk_tests_javascript_exception);

        ensureWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, converted, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }

    private void loadRawAd(Ad ad) {
        // A raw response that already contains "</html>" is loaded as-is; anything else is placed
        // unescaped into the size's raw template as markup.
        String html = ad.getRawResponse().contains("</html>") ? ad.getRawResponse() : getTemplateForRawAd().replace("###RAW###", ad.getRawResponse());
        ensureWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, html, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }

    private void loadTrackingAd(Ad ad) {
        // Values are HTML-escaped before substitution; the banner image and tracking URLs must be
        // non-null, and missing alternate text becomes empty.
        String html = getTemplateForTrackingAd()
        .replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString()))
        .replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())))
        .replace("###TRACKING###", TextUtils.htmlEncode(ad.getTrackingUrl().toString()));

        ensureWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, html, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }

    private void loadRegularAd(Ad ad) {
        String html = getTemplateForRegularAd()
        .replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString()))
        .replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())));
        ensureWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, html, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }

    private void updateFeedbackVisibility() {
        if (feedbackButton != null) {
            // Follows the showFeedbackButton flag of the last request; no-op while the button was
            // never created.
            if (showFeedbackButton) {
                feedbackButton.setVisibility(View.VISIBLE);
            } else {
                feedbackButton.setVisibility(View.GONE);
            }
        }
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Tablet banners use the tablet templates, the tablet rectangle uses an inline page capped at
     * 300x250, and every other size falls back to the phone template.
     */
    private String getTemplateForTrackingAd() {
        switch (adSize) {
        case TABLET_BANNER:
        case TABLET_BANNER_FULL_WIDTH:
            return HtmlTemplateTablet.TRACKING_AD_HTML;
        case TABLET_RECTANGLE:
            return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; background-color: transparent; }\r\n\tdiv.adwrapper { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; }\r\n\timg.center { margin: 0px auto; display: block; }\r\n</style>\r\n</head>\r\n<body>\r\n<div align=\"center\" class=\"adwrapper\">\r\n\t<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n\t<div style=\"display: none\"><img src=\"###TRACKING###\"></div>\r\n</div>\r\n</body>\r\n</html>";
        default:
            return HtmlTemplatePhone.TRACKING_AD_HTML;
        }
    }

    private String getTemplateForRegularAd() {
        // Same size mapping as the tracking template, without the hidden tracking image.
        switch (adSize) {
        case TABLET_BANNER:
        case TABLET_BANNER_FULL_WIDTH:
            return HtmlTemplateTablet.REGULAR_HTML;
        case TABLET_RECTANGLE:
            return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; background-color: transparent; }\r\n\tdiv.adwrapper { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; }\r\n\timg.center { margin: 0px auto; display: block; }\r\n</style>\r\n</head>\r\n<body>\r\n<div align=\"center\" class=\"adwrapper\">\r\n\t<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n</div>\r\n</body>\r\n</html>";
        default:
            return HtmlTemplatePhone.REGULAR_HTML;
        }
    }

    private String getTemplateForRawAd() {
        // Full-screen ads are matched on fullscreenAdSize and ignore adSize.
        if (isFullscreenAd()) {
            switch (fullscreenAdSize) {
            case TABLET:
                return HtmlTemplateTablet.FULLSCREEN_RAW_HTML;
            default:
                return HtmlTemplatePhone.FULLSCREEN_RAW_HTML;
            }
        }

        switch (adSize) {
        case TABLET_BANNER:
        case TABLET_BANNER_FULL_WIDTH:
            return HtmlTemplateTablet.RAW_HTML;
        case TABLET_RECTANGLE:
            // The tablet rectangle page's script removes its 300x250 limits while the MRAID state
            // is expanded or resized and restores them otherwise.
            return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px; max-height: 250px; overflow: hidden; background-color: transparent; }\r\n\tdiv#adwrapper { margin: 0px; padding: 0px; max-width: 300px; max-height: 250px; overflow: hidden; }\r\n</style>\r\n<script type=\"text/javascript\">\r\nfunction expandListener(state) {\r\n\tvar wrapper = document.getElementById(\"adwrapper\");\r\n\t\r\n\tif (state == \"expanded\" || state == \"resized\") {\r\n\t\twrapper.style.maxHeight = \"99999px\";\r\n\t\twrapper.style.maxWidth = \"99999px\";\r\n\t\twrapper.style.overflow = \"visible\";\r\n\t\tdocument.body.style.maxHeight = \"99999px\";\r\n\t\tdocument.body.style.maxWidth = \"99999px\";\r\n\t} else {\r\n\t\twrapper.style.maxHeight = \"250px\";\r\n\t\twrapper.style.maxWidth = \"300px\";\r\n\t\twrapper.style.overflow = \"hidden\";\r\n\t\tdocument.body.style.maxHeight = \"250px\";\r\n\t\tdocument.body.style.maxWidth = \"300px\";\r\n\t}\r\n}\r\n\r\nif (mraid != undefined) {\r\n\tif (mraid.getState() != \"loading\") {\r\n\t\texpandListener(mraid.getState());\r\n\t} else {\r\n\t\tmraid.addEventListener('stateChange', expandListener);\t\r\n\t}\r\n}\r\n</script>\r\n</head>\r\n<body>\r\n<div align=\"center\" id=\"adwrapper\">###RAW###</div>\r\n</body>\r\n</html>";
        default:
            return HtmlTemplatePhone.RAW_HTML;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Must be set before loadAd, which refuses inline ads while detached.
        attachedToWindow = true;

        // Reload the ad that was shown before detaching
        if (currentAd != null && !isFullscreenAd()) {
            loadAd(currentAd);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bridge and progress dialog are handled before the web view may be released below.
        if (mraidBridge != null) {
            // notify the bridge we are detached
            mraidBridge.resetViewable();
        }

        if (webViewHelper != null) {
            webViewHelper.dismissProgressDialog();
        }

        // Only inline ads are released; full-screen ads keep their web view across detach.
        if (null != webView && !isFullscreenAd()) {
            releaseResources();
        }

        attachedToWindow = false;

        // close expanded view
        closeExpandIfOpen();

        // remove the listeners
        unregisterListeners();

        super.onDetachedFromWindow();
    }

    /**
     * Releases the web view and the MRAID bridge of this AdView and closes the expanded view.
     */
    void releaseResources() {
        // Runs first so no scheduled screenshot touches the web view about to go.
        cancelScreenshot();

        // The resize is closed while webView is still set, so the web view is first returned to
        // this view.
        closeExpandIfOpen();

        if (mraidBridge != null) {
            mraidBridge.setReady();
        }

        // Only a web view still hosted by this view is released; the fields are cleared either
        // way, and the bridge is cleared only when a web view existed.
        if (null != webView) {
            // detach this if still attached
            if (webView.getParent() == this) {
                webView.release();
            }

            webView = null;
            mraidBridge = null;
        }
    }

    @SuppressLint("NewApi")
    private void unregisterListeners() {
        ViewTreeObserver observer = getViewTreeObserver();

        // The listener removal method was renamed in API 16.
        if (Build.VERSION.SDK_INT < 16) {
            observer.removeGlobalOnLayoutListener(globalLayoutListener);
        } else {
            observer.removeOnGlobalLayoutListener(globalLayoutListener);
        }

        observer.removeOnScrollChangedListener(scrollListener);
    }

    /**
     * Routes API callbacks into the overridable adLoaded, adFailed and adEmpty methods.
     */
    private class AdListenerAdapter implements AdListener {
        @Override
        public void onAdLoaded(AdResponse adResponse) {
            adLoaded(adResponse);
        }

        @Override
        public void onAdError(AdError error) {
            adFailed(error);
        }

        @Override
        public void onNoAdReturned(AdResponse adResponse) {
            adEmpty(adResponse);
        }

        /**
         * Page-finished events come from the web view client via adPageFinished instead.
         */
        @Override
        public void onAdPageFinished() {
            // we don't need to propagate this, thanks...
        }
    };

    private void clearRequest() {
        currentRequest = null;
    }

    /**
     * This method gets called when an ad is successfully retrieved.
     */
    protected void adLoaded(AdResponse response) {
        // The request is cleared before the load check, so a refused result still frees the
        // request slot.
        clearRequest();

        // A refused result reaches the listener as a CANCELED error instead of onAdLoaded.
        if (!checkCanLoad(adListener)) {
            return;
        }

        loadAd(response.getAd());
        if (null != adListener) {
            adListener.onAdLoaded(response);
        }
    }

    /**
     * This method gets called when an ad fails for some reason.
     */
    protected void adFailed(AdError error) {
        clearRequest();

        if (!checkCanLoad(adListener)) {
            return;
        }

        // With auto-hide the view collapses on failure and the bridge learns it is gone;
        // adPageFinished shows it again.
        if (isAutoHide()) {
            setVisibility(View.GONE);
            notifyVisibility(View.GONE);
        }

        if (adListener != null) {
            adListener.onAdError(error);
        }
    }

    /**
     * This method gets called when the server returns an empty response.
     */
    protected void adEmpty(AdResponse response) {
        clearRequest();

        if (!checkCanLoad(adListener)) {
            return;
        }

        // Empty responses hide the view like failures do when auto-hide is on.
        if (isAutoHide()) {
            setVisibility(View.GONE);
            notifyVisibility(View.GONE);
        }

        if (adListener != null) {
            adListener.onNoAdReturned(response);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Tracks whether the last requested visibility was VISIBLE before the framework applies
        // it.
        visibleToUser = View.VISIBLE == visibility;
        super.setVisibility(visibility);
    }

    /**
     * This method gets called when the WebView framework finishes loading an ad.
     */
    @SuppressLint("NewApi")
    protected void adPageFinished() {
        // Reached from the web view client once an ad page finishes.
        pageFinished = true;

        if (isAutoHide()) {
            setVisibility(View.VISIBLE);
            notifyVisibility(View.VISIBLE);
        }

        if (null != adListener) {
            // always call this - even though we are autohiding
            adListener.onAdPageFinished();
        }

        // Admin mode captures inline ads only, 2500 ms after load.
        if (!isFullscreenAd() && adminMode) {
            scheduleScreenshot((Activity) getContext(), 2500);
        }
    }

    private void cancelScreenshot() {
        // Removes a pending run and drops the task reference; a capture already running is not
        // stopped here.
        if (null != handler) {
            handler.removeCallbacks(screenshotRunnable);
            handler = null;
            screenshotRunnable = null;
        }

        screenshotCallback = null;
        screenshotTask = null;
    }

    /**
     * Static and synchronized on the class because the flag is shared by every AdView.
     */
    private static synchronized void setScreenshotInProgress(boolean screenshotInProgress) {
        AdView.screenshotInProgress = screenshotInProgress;
    }

    private static synchronized boolean isScreenshotInProgress() {
        return screenshotInProgress;
    }

    @SuppressLint("NewApi")
    void scheduleScreenshot(final Activity context, int initialDelay) {
        // Does nothing outside admin mode.
        if (!adminMode) {
            return;
        }

        // A pending run is removed so rescheduling replaces it instead of running twice.
        if (null != handler) {
            handler.removeCallbacks(screenshotRunnable);
        }

        handler = new Handler(Looper.getMainLooper());

        // The runnable is built once and reused, so its attempt counter only restarts after
        // cancelScreenshot clears it.
        if (null == screenshotRunnable) {
            screenshotRunnable = new Runnable() {
                // If another screen capture is still running, we try longer
                int attempts = (screenshotInProgress ? 20 : 10);
                Rect intersect = new Rect();

                @Override
                public void run() {
                    try {
                        // Capture stops when the activity is paused, the view is gone, or no part
                        // of the view is on screen.
                        if (paused || getVisibility()==View.GONE || !getLocalVisibleRect(intersect)) {
                            cancelScreenshot();
                            return;
                        }

                        // Waits while another capture runs or the web view has not drawn any
                        // content yet.
                        if (isScreenshotInProgress() || webView.getContentHeight()<=0) {
                            attempts--;

                            if (attempts <= 0) {
                                cancelScreenshot();
                                return;
                            } else {
                                if (isScreenshotInProgress()) {
                                    AdLog.debug("Screenshot", "Waiting for another task to finish...");
                                } else {
                                    AdLog.debug("Screenshot", "Waiting for the webview to draw it's content...");
                                }

                                postDelayed(this, 50);
                                return;
                            }
                        }

                        // A new task starts only if none exists or the previous one finished.
                        if (screenshotTask == null || screenshotTask.getStatus() == AsyncTask.Status.FINISHED) {
                            screenshotCallback = new ScreenshotTask.Listener() {

                                @Override public void onCaptureStart() {
                                    AdLog.debug("WebView", "Creating screenshot");
                                    setScreenshotInProgress(true);
                                }

                                @Override public void onCaptureEnd(boolean haveScreenshot) {
                                    setScreenshotInProgress(false);
                                }
                            };

                            // The task receives the feedback button, the current feedback body and
                            // the size flags.
                            screenshotTask = new ScreenshotTask(context, screenshotCallback, feedbackButton, buildFeedbackBody(), adSize, fullscreenAdSize, isFullscreenAd());

                            // From Honeycomb the thread pool executor is chosen explicitly so
                            // captures can run alongside other AsyncTasks.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                screenshotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                screenshotTask.execute();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure ends capturing instead of crashing the UI thread.
                        cancelScreenshot();
                    }
                }
            };
        }

        handler.postDelayed(screenshotRunnable, initialDelay);
    }

    /** Nested class which uses the controllers and keeps the main global layout listener flat **/
    private class GlobalLayoutDispatcher implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // The scroll listener is added on the first layout pass and skipped afterwards.
            registerScrollListener();

            // dispatch to all controllers
            for (OnGlobalLayoutListener listener: layoutListeners) {
                listener.onGlobalLayout();
            }
        }
    };

    /** Forwards MRAID events to the registered listener **/
    private class MraidListenerForwarder implements MRAIDListener {

        @Override
        public void onStateChange(MRAIDState s) {
            if (mraidListener != null) {
                mraidListener.onStateChange(s);
            }
        }

        @Override
        public void onClose(MRAIDState after) {
            if (mraidListener != null) {
                mraidListener.onClose(after);
            }
        }
    }

    /**
     * Produces a script "var vrvenv={...};" with app name, admin flag, scheme and, when the last
     * request has a location, its time, accuracy (-1 when none), latitude and longitude. For
     * example, with no location it gives var
     * vrvenv={"appname":"unknown","admin":false,"scheme":""};. A JSON error yields an empty
     * script.
     */
    private String buildEnvInfo() {
        JSONObject envInfo = new JSONObject();
        JSONObject loc;
        String sEnvInfo = "";

        String appname;

        try {
            appname = getContext().getResources().getString(getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName()));
        } catch (Exception e1) {
            appname = "unknown";
            AdLog.debug("get string \"app_name\" failed");
        }

        try {
            envInfo.put("appname", appname);
            envInfo.put("admin", adminMode);
            envInfo.put("scheme", nullToEmpty(scheme));

            Location location = null != lastRequest ? lastRequest.getLocation() : null;

            if (null != location) {
                loc = new JSONObject();
                loc.put("timestamp", location.getTime());
                loc.put("acc", location.hasAccuracy() ? location.getAccuracy() : -1d);
                loc.put("lat", location.getLatitude());
                loc.put("lon", location.getLongitude());

                envInfo.put("loc", loc);
            }

            sEnvInfo = String.format(Locale.ENGLISH, "var vrvenv=%s;", envInfo.toString());
            AdLog.debug("EnvInfo", sEnvInfo);
        } catch (JSONException e) {
            AdLog.debug("EnvInfo", e);
        }

        return sEnvInfo;
    }

    // ----------------------------------
    // Public methods

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /** Sets the base url to be used when gathering ads **/
    public void setBaseUrl(String baseUrl) {
        // Changes the shared API instance, so other AdViews holding the same instance use the new
        // URL too.
        adApi.setBaseAdUrl(baseUrl);
    }

    /** Adds custom query parameters passed to the ad cel server **/
    public void setCustomQuery(String URL) {
        // Applied on the next requestAd; a non-empty value is also needed to enable admin mode on
        // the request.
        customQuery = URL;
    }

    /**
     * Set the keyword used for the ad request
     * @param adKeyword The keyword to use for the ad request; if null or empty the base url stays unchanged.
     */
    public void setAdKeyword(String adKeyword) {
        // Rewrites or adds the b parameter of the current base URL as buildAdUrl does.
        String baseAdUrl = adApi.getBaseAdUrl();
        baseAdUrl = buildAdUrl(baseAdUrl, adKeyword);

        adApi.setBaseAdUrl(baseAdUrl);
    }

    /**
     * Sets the specified custom {@link com.garrotor.advert.VerveAdApi} instance.
     *
     * @param adApi A custom instance of {@link com.garrotor.advert.VerveAdApi} to be used internally
     */
    public void setVerveAdApi(VerveAdApi adApi) {
        // Replaces the instance for later requests; a request already running on the previous
        // instance is not cancelled.
        this.adApi = adApi;
    }

    /**
     * Method used to notify active ads about application resume. You should plug it into your parent
     * activity's onResume method
     */
    public void onResume() {
        // Resets the pause and launched-activity flags before the web view is resumed.
        paused = false;
        activityLaunched = false;
        updateHardwareAcceleration(getContext());

        if (null != webView) {
            webView.resumeAd();
        }

        // Reports the current visibility to the bridge, undoing the GONE sent by onPause.
        syncVisibility();
    }

    /**
     * Method used to notify ads about application going to background. */
    public void onPause() {
        onPause(false);
    }

    /**
     * Method used to notify ads about application going to background. You should plug it into your parent
     * activity's onPause method
     *
     * @param finishing The parent Activity's isFinishing() result
     */
    public void onPause(boolean finishing) {
        paused = true;

        if (null != webView) {
            webView.pauseAd();
        }

        // The request is only cancelled when the Activity is finishing, so a temporary pause still
        // delivers the result.
        if (finishing) {
            cancelAdRequest();
        }

        // not hidden while an expanded ad activity was launched
        if (!activityLaunched) {
            notifyVisibility(View.GONE);
        }

        cancelScreenshot();
    }

    public boolean isHardwareAccelerationEnabled() {
        return hardwareAccelerated;
    }

    public void onLeaveApplication () {
        if (null != leaveAppListener) {
            leaveAppListener.onLeaveApplication();
        }
    }

    /**
     * @see com.garrotor.advert.OnLeaveApplicationListener
     */
    public void setOnLeaveAppListener(OnLeaveApplicationListener listener) {
        leaveAppListener = listener;
    }

    /**
     * Returns the attached MRAID controller.
     * @return The attached MRAID controller or null
     */
    public MraidController getMraidBridge() {
        return mraidBridge;
    }

    /**
     * Sets the ad event listener.
     * @param listener AdListener instance
     */
    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Sets the listener that will be notified when an ad affected by this view is clicked **/
    public void setAdClickedListener(AdClickedListener listener) {
        adClickedListener = listener;

        notifyClickListeners();
    }

    public void requestAd (final AdRequest adRequest) {
        // Plain requests never show the feedback button or enable admin mode.
        requestAd(adRequest, false, false);
    }

    private void requestAd(final AdRequest adRequest, final boolean showFeedbackButton, final boolean adminMode)
    {
        // Refused requests are reported through the listener and go no further.
        if (!checkCanLoad(adListener)) {
            return;
        }

        if (showFeedbackButton && null == feedbackButton) {
            addFeedbackButton(getContext());
        }

        // Throws when the API has no base URL.
        if (adApi.getBaseAdUrl() == null) {
            throw new IllegalStateException("The base URL needs to be set first");
        }

        // Only one request is kept in flight; a previous one is cancelled before the new one is
        // stored.
        cancelAdRequest();

        this.currentRequest = adRequest;
        // save the refs
        this.lastRequest = adRequest;
        this.showFeedbackButton = showFeedbackButton;
        this.adminMode = adminMode;

        // The view's size and placement flags are copied onto the request right before it is sent.
        adRequest.setAdSize(adSize);
        adRequest.setFullscreenAdSize(fullscreenAdSize);
        adRequest.setSplash(isSplashAdView);
        adRequest.setInterstitial(isInterstitialAdView);
        adRequest.setDebug(showFeedbackButton);
        // Admin mode reaches the server only with a non-empty custom query.
        adRequest.setAdminModeEnabled(this.adminMode && !TextUtils.isEmpty(customQuery));
        adRequest.setCustomQuery(customQuery);

        // Results arrive through the adapter, which routes them into adLoaded, adFailed or
        // adEmpty.
        adApi.getAd(adRequest, new AdListenerAdapter());

        GeofenceUtils.startOrStopGeofenceBackgroundService(getContext());
    }

    /**
     * Cancels the current ad request if it was not already finished.
     */
    public void cancelAdRequest() {
        if (currentRequest != null) {
            adApi.cancelRequest(currentRequest);
            currentRequest = null;
        }
    }

    /**
     * Loads the specified ad.
     *
     * @param ad The ad instance
     */
    public void loadAd(Ad ad) {
        // The ad is stored even while detached so onAttachedToWindow can render it later.
        currentAd = ad;

        // only load currentAd if attached

        if (!attachedToWindow && !isFullscreenAd()) {
            return;
        }

        // hide the  expanded container if opened and start from scratch
        closeExpandIfOpen();

        showAd(ad);
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    /**
     * Sets the initial scale up of the webview; values of 100 and above also scale the ad size.
     * @param percent the scale in percent, 100 meaning no scale
     */
    public void setInitialScaleUp(int percent) {
        // Takes effect when the next web view is created by configureWebView.
        this.initialScalePercent = percent;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        // Used for the next request, web view and template choice.
        this.adSize = adSize;
    }

    /** Sets the listener that will be notified when an ad requests an action on a device **/
    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AdLog.debug("AdWebView onTouchEvent");

        // Taking focus on touch-down lets the web view content receive key input.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AdLog.debug("AdWebView onTouchEvent ACTION_DOWN");
            requestFocus();
        }

        return super.onTouchEvent(event);
    }

    /** Expands the ad into a separate activity, loading the url there if one is given **/
    public boolean expand(String url) {
        // Cannot expand before a web view and bridge exist.
        if (mraidBridge == null) {
            return false;
        }

        // An open resize container is hidden, not closed, while the expanded activity is shown.
        if (expandContainer != null) {
            expandContainer.setVisibility(View.GONE);
        }

        Context context = getContext();
        ClickListenerAdapter adapter = null;

        // Only a URL expansion gets a click adapter, so clicks on the loaded URL still reach the
        // AdClickedListener.
        if (null != url) {
            adapter = new ClickListenerAdapter(adClickedListener);
            addClickListener(adapter);
        }

        // Without a URL the ad's own web view is handed to the activity; with one, the activity
        // loads that URL and no web view is passed.
        ExpandedAdActivity.IntentData data = new ExpandedAdActivity.IntentData(mraidBridge, url,
                        url == null ? ensureWebView() : null, adapter);

        Intent intent = AdActivity.createIntent(getContext(), ActivityClassNames.SECONDARY_ACTIVITY, data, true);

        // Set before starting the activity so the onPause it triggers does not report the ad
        // hidden.
        activityLaunched = true;
        context.startActivity(intent);

        hideBackground();

        // For URL expansions the inline ad is hidden until onMraidClose makes it visible again.
        if (null != url) {
            if (null != webView) {
                // hidden until the MRAID close shows it again
                webView.setVisibility(View.INVISIBLE);
            }
        }

        return true;
    }

    /** Called when an MRAID ad is closed **/
    public void onMraidClose() {
        // Closes any resize, then restores the background expand may have hidden.
        closeExpandIfOpen();
        restoreBackground();

        if (null != webView && View.VISIBLE != webView.getVisibility()) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resize the web view to size set in resize properties
     */
    public boolean resizeWebView() {
        // Needs the bridge plus both resize properties and a default position; otherwise reports
        // false.
        if (mraidBridge == null) {
            return false;
        }

        ResizeRequest resize = mraidBridge.getResizeProperties2();
        ResizeProperties2 position = mraidBridge.getDefaultPosition2();

        if (resize == null || position == null) {
            return false;
        }

        WebView webSpaceView = ensureWebView();
        Context context = getContext();
        // The close control asks the bridge to close the ad, which reaches closeExpand through the
        // handler set below.
        final CloseButton control = new CloseButton(context, resize.getCustomClosePosition(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mraidBridge.closeAd();
            }
        }, false);

        control.setTag("closeControl");
        Rect screenRect = mraidBridge.getScreenRect();
        Rectangle maxSize = mraidBridge.getMaxSize2();
        // Offsets are in dp: default position plus resize offset, e.g. position (10, 20) with
        // offset (5, -5) gives (15, 15).
        int[] offsets = new int[] {position.getX() + resize.getOffsetX(), position.getY() + resize.getOffsetY()};
        int width = resize.getWidth(), height = resize.getHeight();

        // Unless the ad allows offscreen placement, the offsets are adjusted to keep the rectangle
        // within the maximum size.
        if (!resize.isAllowOffscreen()) {
            // fit the offsets into the maximum size
            AdUtils.fitOffsets(offsets, new Rectangle(width, height), maxSize);
        }

        Point auxPoint = control.getCloseRegionPosition(width, height);

        // entire close region should be visible
        if (width < control.getCloseRegionWidth() || height < control.getCloseRegionHeight()
                        || !AdUtils.isCloseRegionVisible(maxSize.getWidth(), maxSize.getHeight(), offsets[0], offsets[1], auxPoint.x, auxPoint.y, control.getCloseRegionWidth(), control.getCloseRegionHeight())) {
            mraidBridge.notifyError("entire close region is not visible", "resize");
            return false;
        }

        // On the first resize the web view moves from this view into a new container on the root
        // view; later resizes only swap the close control.
        if (expandContainer == null) {
            ViewGroup root = (ViewGroup) getRootView();
            ViewParent parent = webSpaceView.getParent();

            if (null != parent && parent instanceof ViewGroup) {
                // remove from parent
                ((ViewGroup) parent).removeView(webSpaceView);
            }

            // Backup layout params to restore them when view is no longer needed
            savedLayoutParams = webSpaceView.getLayoutParams();
            // The web view fills the container, whose own layout params carry the resized size and
            // position.
            webSpaceView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // create the container and add it to the root view
            expandContainer = new FrameLayout(context);
            expandContainer.addView(webSpaceView);
            root.addView(expandContainer);
            // Brought to front so the resized ad draws above the other children of the root view.
            expandContainer.bringToFront();
            expandContainer.addView(control);

            hideBackground();
        } else {
            // replace the control
            View view = expandContainer.findViewWithTag("closeControl");
            expandContainer.removeView(view);
            expandContainer.addView(control);
        }

        // dp offsets become pixel margins relative to the screen rectangle: offsets (15, 15) at
        // density 2 with screenRect top 50 and left 0 give margins left 30 and top 80.
        int left = AdUtils.dpToPx(context, offsets[0]) + screenRect.left;
        int top = AdUtils.dpToPx(context, offsets[1]) + screenRect.top;
        int pxWidth = AdUtils.dpToPx(context, width);
        int pxHeight = AdUtils.dpToPx(context, height);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(pxWidth, pxHeight, Gravity.TOP);

        l.topMargin = top;
        l.leftMargin = left;
        expandContainer.setLayoutParams(l);
        expandContainer.requestLayout();
        // closing goes through the mraidBridge handler
        mraidBridge.setMraidHandler(mraidCloseListener = new MraidController.MraidHandler() {

            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onClose() {
                closeExpand();
            }

            @Override
            public void onUseCustomCloseChanged(boolean value) {
                // When the ad uses its own close graphic the control stays but its visuals are
                // hidden.
                control.setCloseVisible(!value);
            }

            @Override
            public Context getVisibleContext() {
                return null;
            }
        });

        // The bridge is told the new size in pixels.
        mraidBridge.notifySizeChange(pxWidth, pxHeight);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Only the layout editor draws the placeholder label.
        if (isInEditMode()) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(40);

            String text = "Ad will appear here";
            // x centers the text width; y moves the baseline down by half the text height,
            // centering the text vertically.
            canvas.drawText(text, (getMeasuredWidth() - paint.measureText(text)) / 2, getMeasuredHeight() / 2.0f +
                            Math.abs(paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    private void addDebugLabel(Context context) {
        // hidden label marking the ad view's child
        TextView messageTV = new TextView(context);
        messageTV.setVisibility(View.GONE);
        messageTV.setTextSize(14.0f);
        messageTV.setText("v.child-view");
        messageTV.setTextColor(context.getResources().getColor(android.R.color.white));
        messageTV.setBackgroundColor(0x60000000);

        messageTV.setGravity(Gravity.CENTER);
        messageTV.setPadding(8, 8, 8, 8);
        // 30 dp tall and centered over the ad area.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(getContext(), 30), Gravity.CENTER);
        addView(messageTV, params);
    }

}
