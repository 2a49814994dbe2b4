/*
 * Embeds an ad in a FrameLayout. Each constructor starts background lookups of the stored partner
 * keyword and the endpoint URLs, and finishInit then marks the view ready and replays any keyword
 * or request queued before that. A request goes from queueOrLoadRequest to loadRequest and the
 * VerveAdApi, whose results come back through AdListenerBridge to the deliver methods;
 * setAdAndRender then picks one of three HTML templates and loads it into a lazily built
 * AdWebView, which is tied to an MraidController and an AdBridgeController. Visibility comes from
 * a repeating task and from scroll trackers on a host container, and both feed the impression
 * tracker and the MRAID bridge. Expand opens a separate activity, resize moves the WebView into a
 * container on the root view until the bridge closes it, and the paused, resumed, attached and
 * sdkReady flags decide which of these steps may run.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotor.advert.collector.CipherCollector;
import com.garrotor.advert.collector.RequestLogger;
import com.garrotor.advert.internal.AdBridgeController;
import com.garrotor.advert.internal.AdClickedListenerAware;
import com.garrotor.advert.internal.ScrollVisibilityListener;
import com.garrotor.advert.internal.AdSdkState;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.BrowserActivity;
import com.garrotor.advert.internal.CloseControlView;
import com.garrotor.advert.internal.ComponentNames;
import com.garrotor.advert.internal.ElementBounds;
import com.garrotor.advert.internal.ExpandedAdClickHandler;
import com.garrotor.advert.internal.JsonResponses;
import com.garrotor.advert.internal.LayoutChangeListener;
import com.garrotor.advert.internal.MraidController;
import com.garrotor.advert.internal.MraidWebViewClient;
import com.garrotor.advert.internal.MraidLayoutListener;
import com.garrotor.advert.internal.ViewRemover;
import com.garrotor.advert.internal.mraid.Position;
import com.garrotor.advert.internal.mraid.ResizeProperties;
import com.garrotor.advert.internal.mraid.JsonSize;
import com.garrotor.advert.internal.browser.ContextUrlHandler;
import com.garrotor.advert.internal.browser.DeepLinkHandler;
import com.garrotor.advert.internal.browser.ExternalAppHandler;
import com.garrotor.advert.internal.browser.OpenActions;
import com.garrotor.advert.internal.browser.SchemeHandler;
import com.garrotor.advert.internal.browser.StoreHandler;
import com.garrotor.advert.internal.browser.UrlOpener;
import com.garrotor.advert.internal.web.AdWebChromeClient;
import com.garrotor.advert.internal.web.AvidBridge;
import com.garrotor.advert.internal.web.CrashListener;
import com.garrotor.advert.location.LocationService;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MRAID feed ad to be embedded in a view of your layout.
 */
@SuppressWarnings("unused")
public class AdView extends FrameLayout implements
        CustomOptions,
        AvidBridge.Listener,
        CrashListener {

    /**
     * Attributes registered by the host for the current creative. releaseResources sets this back
     * to null, and renderAd calls releaseResources first, so attributes set before an ad renders
     * are gone once it renders.
     */
    private AdContent registrationAttributes;
    @Nullable
    private String getCreativeId() {
        // Null when nothing is registered or after the last release.
        return registrationAttributes != null ? registrationAttributes.getContent() : null;
    }

    @MainThread
    public void setRegistrationAttributes(@Nullable AdContent contentAttributes) {
        // Only stores the value. Set it after rendering, because the next renderAd or destroy
        // clears it through releaseResources.
        this.registrationAttributes = contentAttributes;
    }

    @Override
    public List<WeakReference<View>> onRequireFriendlyViews() {
        // Returns the live list, not a copy. Entries are weak and can be cleared at any time;
        // pruneFriendlyViews drops the cleared ones on the next getWebView or
        // registerFriendlyView.
        return friendlyViews;
    }

    @Override
    public void onRendererCrashed() {
        // Detach the crashed WebView and release its resources.
        if (webView != null) {
            // Cleanup runs only if the crashed WebView still has a ViewGroup parent. Once it is
            // removed, its parent is no longer this view, so releaseResources skips
            // webView.release() and only drops the reference, along with the bridge and tracker.
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(webView);
                releaseResources();
            }
        }
    }

    /**
     * Carries the two values read in compute() over to onResult(), where they are applied to the
     * view.
     */
    private static class AdConfig {
        String baseUrl;
        String appKey;
    }

    /**
     * Set from the second argument of loadRequest and published as "admin" in the environment JSON
     * that buildEnvironmentJson hands to the WebView.
     */
    private boolean adminMode = false;
    /**
     * The last ad passed to setAdAndRender. It is kept even while the view is detached so that
     * handleAttach can render it later, and shouldHandlePage reads its clickthrough URL or raw
     * flag when a link is followed.
     */
    private Ad currentAd;
    private AdListener adListener;
    private AdClickedListener adClickedListener;
    /**
     * Weak, and deduplicated by identity in addInteractionListener. updateClickListeners pushes
     * the current AdClickedListener to each live entry and removes cleared ones.
     */
    private final List<WeakReference<AdClickedListenerAware>> interactionListeners = new ArrayList<>();
    /**
     * Views reported to the WebView's tracking as friendly. They are held weakly so this list
     * never keeps a removed view alive.
     */
    private final List<WeakReference<View>> friendlyViews = new ArrayList<>();
    /**
     * Created lazily by getWebView and set to null in releaseResources, so each render builds a
     * new WebView with a new bridge and tracker.
     */
    protected AdWebView webView;
    /**
     * Built together with each new webView in getWebView. Its state numbers drive canLoadAd,
     * isBridgeExpanded and onSizeChanged.
     */
    protected MraidController mraidBridge;
    private MRAIDListener mraidListener;
    // The bridge holds its listener weakly: the view keeps the proxy it gives it.
    private MraidListenerProxy mraidListenerProxy;
    /**
     * Set by resizeWebView so a bridge close restores the layout; cleared again by
     * restoreFromExpanded.
     */
    private MraidController.ViewCallbacks bridgeCloseListener;
    /**
     * Created with each WebView. Its visibility subscriber count decides whether the visibility
     * task runs and whether checkVisibilityPercent reports anything.
     */
    private AdBridgeController impressionTracker;
    private StylingMetadataParser stylingParser;
    private OnLeaveApplicationListener leaveAppListener;
    /**
     * The scrolling container chosen through setViewInteraction. It is weak so the ad never keeps
     * the host's list alive, and it survives detachScrollListener so attachScrollListener can wire
     * it up again on the next render.
     */
    private WeakReference<View> interactionView;
    private RecyclerScrollTracker recyclerListener;
    private ScrollChangedTracker viewScrollListener;
    private AbsListScrollTracker listViewListener;
    private ScrollListenerDispatcher scrollDispatcher;
    /**
     * True while a container is wired. It makes setScrollableSize ignore sizes passed in from
     * outside and makes getAdViewOrigin walk up to the container; detachScrollListener resets it.
     */
    private boolean interactionActive = false;
    /**
     * Kept so attachScrollListener can put the host's own list listener back beside the tracker on
     * every render, through a ScrollListenerDispatcher.
     */
    private WeakReference<AbsListView.OnScrollListener> userScrollListenerRef;
    /**
     * Percentage applied in setupWebView. Values of 100 or more scale the view size and the
     * initial scale; values below 100 behave like 100.
     */
    private int initialScalePercent = 100;
    protected AdSize adSize = AdSize.BANNER;
    protected FullscreenAdSize fullscreenSize = FullscreenAdSize.PHONE;
    protected boolean autoHide = false;
    /**
     * Read by getWebView, the templates and loadRequest. It is volatile so a write on one thread
     * is seen by the others.
     */
    protected volatile boolean resized = false;
    protected volatile boolean expanded = false;

    /**
     * Selects the handler chain in shouldHandlePage and the WebView's multiple-window setting.
     */
    protected boolean supportMultipleWindows = true;

    /**
     * True only when the keyword equals the literal "adsdkexample". It is passed to each new
     * WebView when the WebView is created.
     */
    private boolean sampleKeyword = false;
    /**
     * Set in handleAttach and cleared in handleDetach (listing mode never clears it). While it is
     * false, setAdAndRender only stores the ad unless the view is expanded or resized.
     */
    private boolean attached;
    /**
     * Keeps registerScrollListener to one registration. handleAttach resets it after removing the
     * listeners, so the next global layout adds the scroll listener again.
     */
    private boolean scrollListenerAdded = false;
    private boolean hardwareAccelerated = false;
    /**
     * Set by expand just before the activity starts. While it is true, pauseAdInternal does not
     * send GONE to the bridge; resumeAdInternal clears it.
     */
    private boolean expandInProgress = false;

    /**
     * Non-null only while a resize has moved the WebView out of this view and onto the root view.
     */
    private FrameLayout expandedContainer;
    /**
     * Layout params the WebView had before a resize; restoreFromExpanded reuses them when it puts
     * the WebView back.
     */
    private ViewGroup.LayoutParams originalLayoutParams;
    /**
     * Copy of the background saved by saveBackground and put back, once, by restoreBackground.
     */
    private Drawable originalBackground;

    /**
     * Added by registerScrollListener and removed by removeGlobalListeners.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ScrollVisibilityListener(this);
    /**
     * The single global layout listener this view registers. It fans out to layoutListeners.
     */
    private final GlobalLayoutHandler globalLayoutListener = new GlobalLayoutHandler();
    /**
     * Called in array order on each global layout, after the scroll listener has been ensured.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener[] layoutListeners = new ViewTreeObserver.OnGlobalLayoutListener[]{
        new LayoutChangeListener(this),
        new MraidLayoutListener(this)
    };

    /**
     * Shared by every AdView. The key is the full base URL including the keyword, and values are
     * weak, so an API lives only while some view holds it.
     */
    private static final HashMap<String, WeakReference<VerveAdApi>> apiCache = new HashMap<>();

    /**
     * Set by the constructor, by setVerveAdApi or by the init lookups. loadRequest and the keyword
     * setters need it non-null.
     */
    private VerveAdApi adApi;
    private String scheme, customQuery;
    /**
     * A copy of the background taken at init, put back when setBackgroundTransparency turns
     * transparency off.
     */
    private Drawable backgroundDrawable = null;
    private boolean backgroundTransparent = false;
    /**
     * Created on demand by ensureVisibilityLooper; pauseAdInternal stops it and drops it, and the
     * next resume builds a new one.
     */
    private VisibilityTask visibilityLooper;
    /**
     * True when the scroll container is this view or one of its ancestors (always for
     * InlineAdView). It decides whether getAdViewSize returns a size or null.
     */
    boolean adInsideTarget = false;
    /**
     * The last keyword applied by setAdKeywordInternal. It is used for request logging, by
     * setBaseUrl and as the fallback keyword for auto initialization.
     */
    private String partnerKeyword;

    /** Set to true while the ad is paused, so that ads do not show up while the app is in background. */
    private volatile boolean paused = true;

    /** Indicates that this AdView was fully resumed and no more calls to onResume are needed. */
    private volatile boolean resumed = false;

    /**
     * Set by initSdkTracking. A non-empty value is what makes unregisterActivity ask the SDK to
     * remove this view.
     */
    private String activityClassName;
    private AdRequestNewBoundsCallback newBoundsCallback;
    /**
     * True by default. When it is on, host lifecycle calls from the SDK pause and resume the ad,
     * and the public pause and resume only warn.
     */
    private boolean autoLifecycle = true;
    /**
     * When set, attach only acts the first time and detach does nothing; cleanup goes through
     * destroyOnListingMode instead.
     */
    private boolean listingMode;

    /** On listing mode is possible to detach and reattach a view many times, but ad load has to happen only once. */
    private boolean attachedOnce;

    /** Whether last set visibility should be used. */
    private boolean lastVisibleState;
    /**
     * Created in setupLayoutListener, so applyResize needs finishInit to have run first.
     */
    private AdResizer resizeHandler;

    private static final List<String> keywordCache = new ArrayList<>();
    /**
     * The stored partner keyword from the init lookup. When it is empty, setKeywordIfEmpty warns
     * and passes the keyword on to the SDK.
     */
    private String appKey;
    /**
     * False until finishInit's onResult runs. Until then requests and keywords are queued and
     * resumeAdInternal returns at once.
     */
    private boolean sdkReady;
    /**
     * Only the latest request is kept. A second requestAd before the view is ready replaces the
     * first together with its newWindow flag.
     */
    private AdRequest queuedRequest;
    private boolean queuedNewWindow;
    /**
     * Queued by setAdKeyword before the view is ready and applied by flushQueuedRequest before the
     * queued request is sent.
     */
    private String queuedKeyword;

    /**
     * Updated by loadRequest and returned by getAdPosition.
     */
    private AdPosition adPosition = AdPosition.UNKNOWN;

    /**
     * The content endpoint URL, set in finishInit. It is the base URL for every
     * loadDataWithBaseURL call and is stripped from clicked URLs in handleExternalBrowserUrl, so
     * it is null until init finishes.
     */
    String baseUrl;

    /**
     * The value releaseResources puts back into lastVisibleState; package classes may override it.
     */
    boolean getDefaultVisibility() {
        return true;
    }

    /**
     * Each tick runs checkVisibilityPercent on whatever thread RepeatingTask uses; that method is
     * synchronized and does nothing while paused.
     */
    private class VisibilityTask extends RepeatingTask {
        @Override
        public void onTick() {
            checkVisibilityPercent();
        }
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Throws for a non-Activity context outside edit mode, and registers the view with the
        // SDK's activity tracking.
        checkActivityContext(context);
        if (!isInEditMode()) {
            initFromAttributes(context, attrs);
        } else {
            // In the layout editor there is no network or SDK, so a 50dp placeholder child stands
            // in and draw() writes the label over it.
            View v = new View(context);
            final LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdUtils.dpToPx(getContext(), 50.0F));
            setBackgroundColor(AdUtils.isDarkMode(context) ? Color.BLACK : Color.WHITE);
            addView(v, lp);
            friendlyViews.add(new WeakReference<>(v));
        }
    }

    /**
     * Constructor with context as the only edit time parameter. Creates an {@link com.garrotor.advert.AdView} with a cached instance of a {@link com.garrotor.advert.VerveAdApi}
     * for the base url or with a new instance of {@link com.garrotor.advert.VerveAdApi}. If a stored partner keyword is found, it will be applied to the base url.
     *
     * @param context
     */
    public AdView(Context context) {
        super(context);
        // The constructor returns before the lookups finish. Until finishInit runs, requestAd and
        // setAdKeyword only queue their arguments.
        initFromContext(context);
    }

    /**
     * Constructor for passing a {@link com.garrotor.advert.VerveAdApi} into the {@link com.garrotor.advert.AdView}.
     *
     * @param context
     * @param verveApi
     */
    public AdView(Context context, VerveAdApi verveApi) {
        super(context);
        // adApi is set before the lookup, so getOrCreateApi would return it unchanged. A stored
        // keyword found later is applied to this API's base URL by setAdKeywordInternal.
        initWithApi(context, verveApi);
    }

    private void initFromAttributes(final Context context, AttributeSet attrs) {
        // Looked up in the res-auto namespace, then in the library namespace, then in the bare
        // package namespace.
        final String keyword = getAttributeValueOrFallback(attrs, "ad_keyword");
        String adSizeAttr = "ad_size";
        // A result of 0 sends the lookup on to the next namespace; if none of them sets the
        // attribute, index 0 is used.
        int adSize = attrs.getAttributeListValue("http://schemas.android.com/apk/res-auto", adSizeAttr, AdSize.getAttributeOptions(), 0);

        if (adSize == 0) {
            adSizeAttr = "ad_size";
            adSize = attrs.getAttributeListValue("http://schemas.android.com/apk/lib/com.garrotor.advert", adSizeAttr, AdSize.getAttributeOptions(), 0);

            if (adSize == 0) {
                adSizeAttr = "ad_size";
                adSize = attrs.getAttributeListValue("com.garrotor.advert", adSizeAttr, AdSize.getAttributeOptions(), 0);
            }
        }

        // Runs in the background and never blocks construction.
        reportWebViewVersion();
        final int adSizeIndex = adSize;

        // compute() gathers the keyword and endpoint, and onResult() applies them; the view is
        // ready only when this chain reaches finishInit.
        new BackgroundTasks().fetchAsync(
            new BackgroundTasks.ResultProvider<AdConfig>() {
                @Override
                public AdConfig compute() {
                    // Only the XML path seeds CipherCollector and prefetches LocationService
                    // before it reads the keyword.
                    CipherCollector.initSeed(context);
                    LocationService.prefetch(context);
                    AdConfig config = new AdConfig();
                    config.appKey = ServiceUtils.getStoredPartnerKeyword(context);
                    config.baseUrl = VerveAdSDK.getConfig(context).getAdEndpoint().getUrl();
                    return config;
                }

                @Override
                public void onResult(@NonNull AdConfig result) {
                    String appKey = result.appKey;
                    AdView.this.appKey = appKey;
                    String actualKeyword = null;

                    // Keyword precedence: the XML attribute beats the stored keyword. With a
                    // stored "k1" and an attribute "k2", the request URL carries b=k2.
                    if (!TextUtils.isEmpty(appKey)) {
                        actualKeyword = appKey;
                    }

                    if (!TextUtils.isEmpty(keyword)) {
                        actualKeyword = keyword;
                    }

                    // If adApi was set meanwhile, for example through setVerveAdApi,
                    // getOrCreateApi returns it and leaves its base URL as it is.
                    adApi = getOrCreateApi(appendKeywordParam(result.baseUrl, actualKeyword));
                    // The index from the attribute lookup selects the enum constant, so the
                    // attribute options must be in the same order as AdSize.values().
                    AdView.this.adSize = AdSize.values()[adSizeIndex];
                    // Decided by the keyword chosen above, not only by the stored one.
                    sampleKeyword = "adsdkexample".equals(actualKeyword);
                    finishInit(context);
                }
            }
        );
    }

    private void initFromContext(final Context context) {
        checkActivityContext(context);
        reportWebViewVersion();

        new BackgroundTasks().fetchAsync(
            new BackgroundTasks.ResultProvider<AdConfig>() {
                @Override
                public AdConfig compute() {
                    AdConfig config = new AdConfig();
                    config.appKey = ServiceUtils.getStoredPartnerKeyword(context);
                    config.baseUrl = VerveAdSDK.getConfig(context).getAdEndpoint().getUrl();
                    return config;
                }

                @Override
                public void onResult(@NonNull AdConfig result) {
                    appKey = result.appKey;
                    // getApiForKeyword appends b=<keyword> only when a stored keyword exists;
                    // otherwise the plain endpoint is the cache key.
                    adApi = getApiForKeyword(result.baseUrl, result.appKey);
                    finishInit(context);
                }
            }
        );
    }

    private void initWithApi(final Context context, VerveAdApi verveAdApi) {
        checkActivityContext(context);
        reportWebViewVersion();
        adApi = verveAdApi;

        new BackgroundTasks().fetchAsync(
            new BackgroundTasks.ResultProvider<String>() {
                @Override
                public String compute() {
                    // The API came from the caller, so only the keyword is looked up here.
                    return ServiceUtils.getStoredPartnerKeyword(context);
                }

                @Override
                public void onResult(@Nullable String result) {
                    appKey = result;

                    if (!TextUtils.isEmpty(result)) {
                        // Appended to, or replaced in, the caller's API base URL; an empty result
                        // leaves that URL as it was.
                        setAdKeywordInternal(result);
                    }

                    finishInit(context);
                }
            }
        );
    }

    private void finishInit(final Context context) {
        new BackgroundTasks().fetchAsync(
            new BackgroundTasks.ResultProvider<String>() {
                @Override
                public String compute() {
                    // The content endpoint becomes baseUrl, which loads and click URL cleanup
                    // depend on.
                    return VerveAdSDK.getConfig(context).getContentEndpoint().getUrl();
                }

                @Override
                public void onResult(@Nullable String result) {
                    baseUrl = result;
                    // Finish initialization - this can be done after returning from constructor.
                    setupLayoutListener();
                    addHiddenChildView(context);
                    sdkReady = true;
                    resumeIfSdkActivity(context);
                    flushQueuedRequest();
                }
            }
        );
    }

    /**
     * Sets a value on the Crashlytics class through reflection when that class is on the
     * classpath. Any failure, including a missing class, is ignored.
     */
    private void reportWebViewVersion() {
        com.garrotor.advert.internal.AdUtils.runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        // Reports the WebView version to Crashlytics, if present.
                        try {
                            Class.forName("com.crashlytics.android.Crashlytics")
                                .getMethod("setString", String.class, String.class)
                                .invoke(null, "DEVICE_WEBVIEW_VERSION", getWebViewVersion());
                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    /**
     * On API 26 and up the platform call is used; from API 21 the hidden factory is read by
     * reflection; below that a fixed literal is used. An exception or an empty result falls back
     * to the installed package lookup.
     */
    @NonNull
    private String getWebViewVersion() {
        String version = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getCurrentWebViewPackage may return null; the NullPointerException that follows
                // is caught and the fallback lookup runs.
                version = WebView.getCurrentWebViewPackage().versionName;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Class webViewFactory = Class.forName("android.webkit.WebViewFactory");
                PackageInfo info = (PackageInfo)webViewFactory.getMethod("getLoadedPackageInfo").invoke(null);
                version = info.versionName;
            } else {
                version = "fixed_os_version";
            }
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(version)) {
            version = getSystemWebViewVersion();
        }
        return version;
    }

    /**
     * Reads the version of the fixed WebView package name and returns "unknown" when that package
     * is missing or cannot be read.
     */
    @NonNull
    private String getSystemWebViewVersion() {
        String pkgName = "com.google.android.webview";
        try {
            return getContext().getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (Throwable ignored) {
        }
        return "unknown";
    }

    /**
     * Same three-namespace order as the ad_size lookup. Returns null when no namespace sets the
     * attribute.
     */
    private String getAttributeValueOrFallback(AttributeSet attrs, String name) {
        String value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", name);
        if (value == null) {
            value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", name);
            if (value == null) {
                value = attrs.getAttributeValue("com.garrotor.advert", name);
            }
        }
        return value;
    }

    /**
     * sampleKeyword changes only for a non-empty keyword; an empty one keeps the previous value.
     */
    private VerveAdApi getApiForKeyword(String baseUrl, String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            sampleKeyword = "adsdkexample".equals(keyword);
            return getOrCreateApi(appendKeywordParam(baseUrl, keyword));
        } else {
            return getOrCreateApi(baseUrl);
        }
    }

    /**
     * Sets the b query parameter. "…/a?x=1&b=old" with "new" gives "…/a?x=1&b=new"; "…/a" gives
     * "…/a?b=new"; "…/a?x=1" gives "…/a?x=1&b=new". An empty keyword returns the URL unchanged.
     */
    private String appendKeywordParam(String baseUrl, String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            // If the keyword parameter exists already in the baseUrl, replace the keyword value. If it doesn't exist see if
            // we need to add a '&' or '?', and then add the keyword parameter.
            if (baseUrl.contains("?b=") || baseUrl.contains("&b=")) {
                // Replaces the value after each ?b= or &b= up to the next ? or &, keeping the
                // separator through $1.
                baseUrl = baseUrl.replaceAll("([?&]b=)[^?&]*", "$1" + keyword);
            } else {
                baseUrl += baseUrl.contains("?") ? "&" : "?";
                baseUrl += "b=" + keyword;
            }
        }
        return baseUrl;
    }

    /**
     * Allows the {@link com.garrotor.advert.AdView} to take on its parent's background instead of being
     * opaque by default.
     */
    public void setBackgroundTransparent() {
        // Needs a WebView, so a call before the first render does nothing. renderAd turns
        // transparency off and builds a new WebView, so call this again after each render.
        if (webView != null && !backgroundTransparent) {
            webView.makeTransparent();
            setBackgroundTransparency(true);
            backgroundTransparent = true;
        }
    }

    /**
     * Turning transparency off restores the background copy taken at init, if there is one, and
     * keeps the flag in step with the change.
     */
    private void setBackgroundTransparency(boolean makeTransparent) {
        if (makeTransparent) {
            setBackgroundColor(Color.TRANSPARENT);
        } else if (backgroundDrawable != null) {
            setBackground(backgroundDrawable);
        }
        backgroundTransparent = makeTransparent;
    }

    /**
     * Explicitly checks that the context is an activity. {@link com.garrotor.advert.AdView} needs to know the activity
     * context, so it does a simple check to ensure you are not passing it an
     * application context.
     * @param context {@link android.content.Context}
     */
    private void checkActivityContext(Context context) {
        // Every call, including the one made on each render, also runs initSdkTracking, which can
        // change the paused flag.
        if (!(context instanceof Activity) && !isInEditMode()) {
            throw new IllegalArgumentException("Context must be Activity!");
        }

        initSdkTracking(context);
    }

    /**
     * Casts the context, which checkActivityContext has already required to be an Activity.
     */
    protected boolean checkHardwareAcceleration(Context context) {
        return AdUtils.isHardwareAccelerated((Activity)context);
    }

    private void updateHardwareAcceleration(Context context) {
        // Inline video in the bridge's device features follows this value, and every resume
        // refreshes it.
        hardwareAccelerated = checkHardwareAcceleration(context);
    
        if (mraidBridge != null) {
            mraidBridge.getDeviceFeatures().setInlineVideoEnabled(hardwareAccelerated);
        }
    }

    private void setupLayoutListener() {
        // Copies the drawable through its constant state so the copy survives later changes to the
        // live background.
        if (getBackground() != null && getBackground().getConstantState() != null) {
            backgroundDrawable = getBackground().getConstantState().newDrawable();
        }

        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        resizeHandler = new AdResizer();
    }

    private void resumeIfSdkActivity(Context context) {
        // Read before any resume, so it is false while paused, which holds unless initSdkTracking
        // found this activity on top.
        lastVisibleState = getLastVisibleState();

        try {
            VerveAdSDK sdk = VerveAdSDK.instance();
            // Resumes only when this activity's class name matches the SDK's top activity,
            // ignoring case. Any exception, such as an SDK that is not initialized, skips the
            // resume.
            if(((Activity) context).getClass().getName().equalsIgnoreCase(sdk.getTopActivityName())){
                resumeAdInternal();
            }
        }
        catch(Exception e){
            // Ignore
        }
    }

    /**
     * Internal use only. Starts a looping task that checks the visiblity percent of the {@link com.garrotor.advert.AdView}.
     */
    public void startVisibilityLooper() {
        ensureVisibilityLooper(false);
    }

    private void ensureVisibilityLooper(boolean force) {
        // The condition groups as (not interstitial and not splash and force) or (tracker with
        // visibility subscribers), because && binds tighter than ||. Force alone starts the
        // looper only for banner-type views, while a positive duration starts it for any subclass.
        if (!(this instanceof InterstitialAdView) && !(this instanceof SplashAdView) && force || impressionTracker != null && impressionTracker.getVisibilitySubscriberCount() > 0) {
            // Reuses the existing task and restarts it if it was stopped, so the view never runs
            // two visibility tasks at once.
            if (visibilityLooper == null) {
                visibilityLooper = new VisibilityTask();
                visibilityLooper.start(1000);
            } else if (!visibilityLooper.isRunning()) {
                visibilityLooper.start(1000);
            }
        }
    }

    /**
     * Internal use only. Stops the looping task that checks the visiblity percent of the {@link com.garrotor.advert.AdView}
     */
    public void stopVisibilityLooper() {
        // Stopping is skipped while the bridge is in state 2 or 3, and also when a tracker exists
        // with no visibility subscribers; in practice it stops only when there is no tracker or
        // the tracker has subscribers.
        if (isBridgeExpanded()) {
            return;
        }

        if (impressionTracker != null && impressionTracker.getVisibilitySubscriberCount() < 1) {
            return;
        }

        if (visibilityLooper != null) {
            visibilityLooper.stop();
        }
    }

    /**
     * Turns the local visible rect into per-axis percentages. Height 100 with rect top 20 and
     * bottom 100 gives heightLeft 100+20-100 = 20, so 80 percent; width 300 with left 0 and right
     * 300 gives 100 percent.
     */
    private synchronized void checkVisibilityPercent() {
        if (paused) return;

        Rect currentRect = new Rect();
        getLocalVisibleRect(currentRect);

        int top = currentRect.top;
        int bottom = currentRect.bottom;
        int right = currentRect.right;
        int left = currentRect.left;
        int width = this.getWidth();
        int height = this.getHeight();
        int heightLeft = height + top - bottom;
        int widthLeft = width + left - right;

        int topPercentVisible = (int)(100d - (heightLeft / (double)height) * 100d);
        int sidewaysPercentVisible = (int)(100d - (widthLeft / (double)width) * 100d);

        // Rect edges beyond the view's own size make that axis count as 0 percent visible.
        if (top > height || bottom > height) {
            topPercentVisible = 0;
        }
        if (right > width || left > width) {
            sidewaysPercentVisible = 0;
        }

        //When already in expanded state we need to detect if the ad gets minimized by the user
        if (isBridgeExpanded()) {
            // While the bridge is in state 2 or 3, dropping under 90 percent on either axis closes
            // it and stops the task; for example 85 percent high and 100 percent wide closes it.
            if (sidewaysPercentVisible < 90 || topPercentVisible < 90) {
                mraidBridge.close();
                stopVisibilityLooper();
            }
        } else if (impressionTracker != null && impressionTracker.getVisibilitySubscriberCount() > 0) {
            boolean currentVisible = this.getVisibility() == VISIBLE;

            // Both axes must be above 50. 60 and 80 marks the view visible if its own visibility
            // is VISIBLE; 40 and 100 marks it invisible. Above 50 while the view is not VISIBLE
            // changes nothing.
            if (sidewaysPercentVisible > 50 && topPercentVisible > 50) {
                // If ad wasn't marked as visible, visible it now.
                if (currentVisible) {
                    updateVisibleState(true);
                }
            } else {
                updateVisibleState(false);
            }
        }
    }

    private void notifyVisibilityChanged() {
        dispatchVisibility(getVisibility());
    }

    /**
     * Does nothing before the first WebView exists, because the bridge is created with it.
     */
    private void dispatchVisibility(int visibility) {
        if (mraidBridge != null) {
            mraidBridge.onVisibilityChanged(visibility);
        }
    }

    /**
     * Puts a resized WebView back into this view before stopping the visibility task.
     */
    void collapseAndStop() {
        if (expandedContainer != null) {
            restoreFromExpanded();
        }
        stopVisibilityLooper();
    }

    public boolean getMediaPlaybackRequiresUserAction() {
        // Before API 17 the answer is always true. From then on it reads the WebView setting, so a
        // WebView must already exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return webView.getSettings().getMediaPlaybackRequiresUserGesture();
        }
        return true;
    }

    private void registerScrollListener() {
        // The flag stops the same listener from being added once per global layout.
        if (scrollListenerAdded) return;
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        scrollListenerAdded = true;
    }

    @SuppressLint("NewApi")
    void restoreFromExpanded() {
        // Empties the container, then removes it from its parent in a posted runnable, then adds
        // the WebView back at index 1, above the transparent view that setupWebView placed at
        // index 0.
        if (expandedContainer != null) {
            expandedContainer.removeAllViews();

            ViewParent parent = expandedContainer.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).post(new ViewRemover(expandedContainer));
            }

            if (webView != null) {
                addView(webView, 1, originalLayoutParams);
            }
        }

        // These reset even when nothing was resized, so the method is safe to repeat, and the
        // saved background always returns.
        originalLayoutParams = null;
        expandedContainer = null;
        bridgeCloseListener = null;

        restoreBackground();
    }

    @SuppressLint("NewApi")
    private void saveBackground() {
        final Drawable bg = getBackground();
        if (bg == null) {
            return;
        }

        if (bg.getConstantState() == null) {
            return;
        }

        if (originalBackground == null) {
            originalBackground = bg.getConstantState().newDrawable();
            setBackground(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        }
    }

    @SuppressLint("NewApi")
    private void restoreBackground() {
        if (originalBackground == null) {
            return;
        }

        setBackground(originalBackground);
        originalBackground = null;
    }

    /**
     * An adApi that is already set always wins. Otherwise a live cached API for this exact URL is
     * reused or a new one is cached, and dead entries are removed on every call.
     */
    private synchronized VerveAdApi getOrCreateApi(String baseUrl) {
        if (adApi != null) {
            return adApi;
        }

        WeakReference<VerveAdApi> apiRef = apiCache.get(baseUrl);
        VerveAdApi api;

        if (apiRef != null && apiRef.get() != null) {
            api = apiRef.get();
        } else {
            api = new VerveAdApi(getContext().getApplicationContext());
            apiCache.put(baseUrl, new WeakReference<>(api));
        }

        // Prevent the VerveAdApi map to grow infinitely.
        for (Iterator<Map.Entry<String, WeakReference<VerveAdApi>>> iterator = apiCache.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, WeakReference<VerveAdApi>> e = iterator.next();
            if (e.getValue().get() == null) {
                iterator.remove();
            }
        }

        // Views that share a URL share one API, so this writes the same base URL on the shared
        // instance.
        if (api != null) {
            api.setBaseAdUrl(baseUrl);
        }
        return api;
    }

    /**
     * Every call refreshes the WebView's environment JSON. The first call after a release also
     * builds the WebView, bridge and tracker and adds them to this view, so callers such as
     * registerFriendlyView create a WebView as a side effect.
     */
    AdWebView getWebView() {
        pruneFriendlyViews();
        if (webView != null) {
            webView.setEnvironmentInfo(buildEnvironmentJson());
            return webView;
        }

        webView = new AdWebView((Activity) getContext());
        webView.setAvidListener(this);
        webView.setEnvironmentInfo(buildEnvironmentJson());
        webView.setWebChromeClient(new AdWebChromeClient(webView));
        webView.setIsSampleKeyword(sampleKeyword);

        // Bridge state 0 by default, 1 when expanded and 2 when resized; expanded wins if both
        // flags are set.
        int bridgeState = 0;

        if (expanded) {
            bridgeState = 1;
            webView.enableExpandedMode();
        } else if (resized) {
            bridgeState = 2;
            webView.enableResizedMode();
        }

        mraidBridge = new MraidController(bridgeState, this, webView);
        webView.setMraidBridge(mraidBridge);
        mraidBridge.setListener(mraidListenerProxy = new MraidListenerProxy());
        mraidBridge.injectBridge(webView);

        // Built from lastRequest, so a WebView created before any request has no request location
        // in its tracker.
        String locationJson = JsonResponses.getLocationJson(getContext(), lastRequest);
        boolean locationOverride = lastRequest != null && lastRequest.isLocationOverridden();
        impressionTracker = new AdBridgeController(this, webView, locationJson, locationOverride);
        impressionTracker.registerJavascriptInterface(webView);

        setupWebView();

        return webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        int w, h;

        // An inline view uses the AdSize pixels scaled by the percentage: 320x50 at 150 gives
        // 480x75. A -1 dimension passes through unscaled. Expanded, resized and listing views fill
        // the parent.
        if (!isExpandedOrResized() && !listingMode) {
            w = adSize.getWidthInPixels(getContext());
            h = adSize.getHeightInPixels(getContext());

            if (initialScalePercent >= 100) {
                w = w != -1 ? (initialScalePercent * w) / 100 : w;
                h = h != -1 ? (initialScalePercent * h) / 100 : h;
            }
        } else {
            w = h = LayoutParams.MATCH_PARENT;
        }

        float scale = getContext().getResources().getDisplayMetrics().density;
        // Density times the percentage, with anything under 100 treated as 100; at density 2.0 and
        // 150 percent this gives 300.
        webView.setInitialScale((int) (initialScalePercent < 100 ? scale * 100: scale * initialScalePercent));
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        View transparentPaddingNorth = new View(getContext());
        transparentPaddingNorth.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // The transparent view takes index 0 and the WebView index 1, the order
        // restoreFromExpanded relies on.
        addView(transparentPaddingNorth, 0, new LayoutParams(w, h, Gravity.CENTER));
        registerFriendlyView(transparentPaddingNorth);
        addView(webView, 1, new LayoutParams(w, h, Gravity.CENTER));

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);

        // Plugin state exists only up to API 18, so it is set only there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        // disable caching
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Must agree with the chain that shouldHandlePage builds from the same flag.
        settings.setSupportMultipleWindows(supportsMultipleWindows());

        webView.setWebViewClient(new MraidWebViewClient(mraidBridge, this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                notifyPageFinished();
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A request or URI that is null is passed on as a null URL.
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
                if (handleUrlLoad(view, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleUrlLoad(view, url)) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Link handlers get the first chance; only when they decline is the external-browser
            // marker checked.
            private boolean handleUrlLoad(WebView view, String url) {
                if (shouldHandlePage(view, url)) {
                    return true;
                }
                return handleExternalBrowserUrl(url);
            }

            @Override
            public boolean shouldHandlePage(WebView view, String url) {
                // The UrlOpener is given its handlers in order and then opens the URL through
                // them; each handler's dismiss callback reports leaving the application.
                UrlOpener urlOpener = new UrlOpener();
                OpenActions.OpenCallback openCallback = new OpenActions.OpenCallback() {
                    @Override
                    public void onDismissed() {
                        onLeaveApplication();
                    }
                };

                // Without multiple windows the URL is offered as it is to the context, store,
                // scheme and deep-link handlers.
                if (!supportsMultipleWindows()) {
                    urlOpener.addHandler(new ContextUrlHandler(getContext(), openCallback));
                    urlOpener.addHandler(new StoreHandler(getContext(), openCallback));
                    urlOpener.addHandler(new SchemeHandler(getContext(), openCallback));
                    urlOpener.addHandler(new DeepLinkHandler(getContext(), openCallback));
                } else {
                    String newUrl = null;

                    // With multiple windows a raw ad keeps the clicked URL, while other ads swap
                    // in their clickthrough URL. With no ad, or no clickthrough, the load is
                    // swallowed by returning true.
                    if (currentAd != null) {
                        if (currentAd.useRawResponse()) {
                            newUrl = url;
                        } else if (currentAd.getClickthroughUrl() != null) {
                            newUrl = currentAd.getClickthroughUrl().toString();
                        }
                    }
                    if (newUrl != null) {
                        url = newUrl;
                    } else {
                        return true;
                    }

                    if (handleExternalBrowserUrl(url)) {
                        return true;
                    } else {
                        // The ad-click handler comes first, so the host's AdClickedListener can
                        // claim the click before any URL is opened.
                        urlOpener.addHandler(new AdClickHandler());
                        urlOpener.addHandler(new ContextUrlHandler(getContext(), openCallback));
                        urlOpener.addHandler(new StoreHandler(getContext(), openCallback));
                        urlOpener.addHandler(new ExternalAppHandler(getContext(), openCallback));
                    }
                }

                return urlOpener.open(url);
            }

            // Lets the host's AdClickedListener take the click; it claims the URL only when the
            // listener is set, the URL is non-null and the listener returns true.
            class AdClickHandler extends OpenActions {
                public AdClickHandler() {
                    super(null);
                }

                @Override
                public boolean openInBrowser(String url) {
                    return adClickedListener != null && url != null &&
                        adClickedListener.onAdClicked(currentAd, Uri.parse(url));
                }
            }

            @Override
            public int getBridgeState() {
                // This client always reports bridge state 1, whatever state the bridge holds.
                return 1;
            }
        });
    }

    private boolean handleExternalBrowserUrl(String url) {
        String cleanUrl = url.replace("http://app.sdk.verve/", "");
        cleanUrl = cleanUrl.replace("https://app.sdk.verve/", "");
        cleanUrl = cleanUrl.replace(baseUrl, "");

        boolean httpAllowed = AdUtils.isCleartextAllowed();
        String httpPrefix = httpAllowed ? "http://" : "https://";

        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
            cleanUrl = httpPrefix + cleanUrl;
        }

        //always enable https if possible
        if (!httpAllowed && cleanUrl.startsWith("http://")) {
            cleanUrl = "https://" + cleanUrl.substring(7, cleanUrl.length());
        }

        // The marker check ignores case; without the marker the caller goes on with its normal
        // handling.
        if (!cleanUrl.toLowerCase(Locale.US).contains("#vrvextbrowser=yes")) {
            return false;
        }

        cleanUrl = cleanUrl.replace("#vrvextbrowser=yes", "");

        Intent externalBrowser = new Intent(Intent.ACTION_VIEW);
        externalBrowser.setData(Uri.parse(cleanUrl));
        externalBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no activity able to handle the intent this returns false, so loading falls back to
        // the client's default handling.
        try {
            getContext().startActivity(externalBrowser);
            onLeaveApplication();
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Ignore size changes where both the new and the old size are empty.
        if (w == 0 && h == 0 && oldw == 0 && oldh == 0) {
            return;
        }

        // Size changes go to the bridge unless it is in state 2; the first sizing from 0x0 while
        // its load state is 1 is also skipped.
        if (mraidBridge != null && mraidBridge.getState() != 2) {
            boolean firstTimeForInitialState = mraidBridge.getLoadState() == 1 && oldw == 0 && oldh == 0;
            if (!firstTimeForInitialState) {
                mraidBridge.onSizeChanged(w, h);
            }
        }
    }

    void addInteractionListener(AdClickedListenerAware listener) {
        // Compared by identity, so adding the same listener twice keeps one entry.
        for (WeakReference<AdClickedListenerAware> ref : interactionListeners) {
            if (ref.get() == listener) {
                return;
            }
        }
        interactionListeners.add(new WeakReference<>(listener));
    }

    private void updateClickListeners() {
        // Removing by index moves later entries down, so i is stepped back to visit the entry that
        // took the removed slot.
        for (int i = 0; i < interactionListeners.size(); i++) {
            AdClickedListenerAware listener = interactionListeners.get(i).get();
            if (listener != null) {
                listener.setAdClickedListener(adClickedListener);
            } else {
                interactionListeners.remove(i);
                i--;
            }
        }
    }

    /**
     * Returns whether it's valid to load a new ad now.
     * @return true (default) if the ad can be loaded
     */
    private boolean canLoadAd() {
        // No load while the SDK-wide state is active, while the bridge is in state 2, or while the
        // view is attached and expanded.
        if (AdSdkState.isActive()) {
            return false;
        }
        return !(mraidBridge != null && (mraidBridge.getState() == 2 || attached && expanded));
    }

    private boolean canLoadAdOrNotify(AdListener listener) {
        // A refusal is reported to the listener as a CANCELED error wrapping an
        // IllegalStateException.
        boolean result = canLoadAd();
        if (listener != null && !result) {
            listener.onAdError(new AdError(AdError.Error.CANCELED, new IllegalStateException("Cannot load new ads during the expand state (so that user can complete any desired interactions" +
                " with the ad without interruption).")));
        }
        return result;
    }

    private boolean isExpandedOrResized() {
        return expanded || resized;
    }

    /**
     * Returns whether multiple windows is enabled for this AdView.
     */
    private boolean supportsMultipleWindows() {
        return supportMultipleWindows;
    }

    /**
     * Internal rendering method. Do not call manually.
     * @param ad
     */
    protected void renderAd(Ad ad) {
        // Teardown comes first: transparency goes off, the old WebView, bridge and tracker are
        // released, scroll tracking is re-wired to the chosen container and SDK tracking runs
        // again. A null ad stops after that teardown and leaves the view empty.
        if (backgroundTransparent) {
            setBackgroundTransparency(false);
        }

        releaseResources();
        attachScrollListener();
        checkActivityContext(getContext());

        if (ad == null) {
            return;
        }

        currentAd = ad;

        // A raw response wins; otherwise a tracking URL picks the tracking template, and anything
        // else uses the photo template.
        if (ad.useRawResponse()) {
            renderRawAd(ad);
        } else if (ad.getTrackingUrl() != null) {
            renderTrackingAd(ad);
        } else {
            renderPhotoAd(ad);
        }
    }

    private void renderRawAd(Ad ad) {
        String template;
        // A response holding a closing html tag is loaded as it is; anything else is wrapped in a
        // template at the ###RAW### placeholder.
        if (ad.getRawResponse().contains("</html>")) {
            template = ad.getRawResponse();
        } else {
            if (isExpandedOrResized()) {
                // Fullscreen templates are used when expanded or resized; any other fullscreen
                // size falls to PHONE through the shared default case.
                switch (fullscreenSize) {
                    default:
                    case PHONE:
                        template = AdTemplates.getFullscreenPhoneRaw(getContext());
                        break;
                    case TABLET:
                        template = AdTemplates.getFullscreenTabletRaw(getContext());
                        break;
                }
            } else {
                // Any other AdSize falls to the BANNER template through the shared default case;
                // the listing flag is passed on to each template.
                switch (adSize) {
                    default:
                    case BANNER:
                        template = AdTemplates.getBannerRaw(getContext(), listingMode);
                        break;
                    case TABLET_BANNER:
                        template = AdTemplates.getTabletBannerRaw(getContext(), listingMode);
                        break;
                    case MEDIUM_RECTANGLE:
                        template = AdTemplates.getMediumRectangleRaw(getContext(), listingMode);
                        break;
                }
            }
            template = template.replace("###RAW###", ad.getRawResponse());
        }

        // baseUrl serves as both the base URL and the history URL of the loaded document.
        getWebView().loadDataWithBaseURL(baseUrl, template, "text/html", "UTF-8", baseUrl);
    }

    private void renderTrackingAd(Ad ad) {
        String template;
        switch (adSize) {
            default:
            case BANNER:
                template = AdTemplates.getBannerTracking(getContext(), listingMode);
                break;
            case TABLET_BANNER:
                template = AdTemplates.getTabletBannerTracking(getContext(), listingMode);
                break;
            case MEDIUM_RECTANGLE:
                template = AdTemplates.getMediumRectangleTracking(getContext(), listingMode);
                break;
        }
        // The banner image and tracking URLs must be non-null here; alternate text may be null and
        // becomes empty.
        template = template.replace("###PHOTO###", ad.getBannerImageUrl().toString()).
            replace("###TEXT###", orEmpty(ad.getAlternateText())).
            replace("###TRACKING###", ad.getTrackingUrl().toString());

        getWebView().loadDataWithBaseURL(baseUrl, template, "text/html", "UTF-8", baseUrl);
    }

    private void renderPhotoAd(Ad ad) {
        String template;
        switch (adSize) {
            default:
            case BANNER:
                template = AdTemplates.getBannerPhoto(getContext(), listingMode);
                break;
            case TABLET_BANNER:
                template = AdTemplates.getTabletBannerPhoto(getContext(), listingMode);
                break;
            case MEDIUM_RECTANGLE:
                template = AdTemplates.getMediumRectanglePhoto(getContext(), listingMode);
                break;
        }
        template = template.replace("###PHOTO###", ad.getBannerImageUrl().toString()).
            replace("###TEXT###", orEmpty(ad.getAlternateText()));

        getWebView().loadDataWithBaseURL(baseUrl, template, "text/html", "UTF-8", baseUrl);
    }

    private String orEmpty(String val) {
        return val == null ? "" : val;
    }

    // Re-renders the current ad when attached, if needed.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handleAttach();
    }

    private void handleAttach() {
        initSdkTracking(getContext());

        // In listing mode only the first attach does anything, so reattaching a recycled row does
        // not render again.
        if (!listingMode || !attachedOnce) {
            attached = true;

            if (!listingMode && sdkReady) {
                // The listener is removed before it is added again, so repeated attaches leave one
                // registration. Clearing the flag lets the next layout re-add the scroll listener
                // that was removed.
                removeGlobalListeners();
                scrollListenerAdded = false;
                getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }

            // See if we need to re-render the ad.
            if (currentAd != null && !isExpandedOrResized()) {
                setAdAndRender(currentAd);
            }

            attachedOnce = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handleDetach();
        super.onDetachedFromWindow();
    }

    private void handleDetach() {
        // Listing mode skips all of this; hosts use destroyOnListingMode instead.
        if (!listingMode) {
            if (mraidBridge != null) {
                mraidBridge.onDetached();
            }
            if (impressionTracker != null) {
                impressionTracker.stopTracking();
            }

            attached = false;
            // Any resized WebView is restored into this view before the listeners are removed.
            collapseAndStop();
            removeGlobalListeners();
        }
        
    }

    public void destroyOnListingMode() {
        // Does nothing outside listing mode.
        if(listingMode) {
            if(mraidBridge != null) {
                mraidBridge.onDetached();
            }

            if(impressionTracker != null) {
                impressionTracker.stopTracking();
            }

            removeGlobalListeners();
            releaseResources();
        }
    }

    /**
     * Destroys the {@link com.garrotor.advert.AdView}. Can be called to manually clean up resources.
     */
    public void destroy() {
        // The queued request is dropped first, so a destroy before init finishes stops
        // flushQueuedRequest from sending it.
        queuedRequest = null;
        unregisterActivity();
        // Marked paused, so checkVisibilityPercent stops and a later requestAd fails while this is
        // not the SDK's top activity.
        paused = true;
        releaseResources();
    }

    void releaseResources() {
        // Stops visibility work, collapses any resize, destroys the bridge and releases the
        // tracker. The WebView is released only while this view is still its parent, and the field
        // is always cleared.
        if (visibilityLooper != null) {
            visibilityLooper.stop();
        }
        collapseAndStop();
        if (mraidBridge != null) {
            mraidBridge.destroy();
        }
        if (impressionTracker != null) {
            impressionTracker.release();
            impressionTracker.stopTracking();
        }
        if (webView != null) {
            if (webView.getParent() == this) {
                webView.release();
            }
            webView = null;
        }

        // Resets to the default, which is true here, so the next visibility change is measured
        // against that value.
        lastVisibleState = getDefaultVisibility();

        // Also sets interactionActive to false; interactionView stays, so the next render can wire
        // it up again.
        detachScrollListener();
        registrationAttributes = null;
    }

    @SuppressLint("NewApi")
    private void removeGlobalListeners() {
        ViewTreeObserver vto = getViewTreeObserver();
        // scrollListenerAdded is not reset here; handleAttach resets it, so after a detach the
        // scroll listener returns only through a later attach.
        vto.removeOnGlobalLayoutListener(globalLayoutListener);
        vto.removeOnScrollChangedListener(scrollChangedListener);
    }

    /**
     * A new instance is made for each request and forwards the API's results to the deliver
     * methods of this view.
     */
    private class AdListenerBridge implements AdListener {
        @Override
        public void onAdLoaded(AdResponse adResponse) {
            deliverAdResponse(adResponse);
        }

        @Override
        public void onAdError(AdError adError) {
            deliverAdError(adError);
        }

        @Override
        public void onNoAdReturned(AdResponse adResponse) {
            deliverNoAd(adResponse);
        }

        @Override
        public void onAdPageFinished() {
        } // We are not interested for non-rendered ads.
    }

    private void clearPendingRequest() {
        pendingRequest = null;
    }

    /**
     * The pending request is cleared first. When loading is not allowed now, the listener gets a
     * CANCELED error instead of the ad, and otherwise the ad renders before onAdLoaded is called.
     */
    protected void deliverAdResponse(AdResponse response) {
        clearPendingRequest();

        if (!canLoadAdOrNotify(adListener)) return;

        setAdAndRender(response.getAd());

        if (adListener != null) {
            adListener.onAdLoaded(response);
        }
    }

    protected void deliverAdError(AdError error) {
        clearPendingRequest();

        if (!canLoadAdOrNotify(adListener)) return;

        // With autoHide the view is set to GONE and the bridge is told GONE before the listener
        // hears of the error.
        if (isAutoHide()) {
            setVisibility(View.GONE);
            dispatchVisibility(GONE);
        }

        if (adListener != null) {
            adListener.onAdError(error);
        }
    }

    protected void deliverNoAd(AdResponse response) {
        clearPendingRequest();

        if (!canLoadAdOrNotify(adListener)) return;

        if (isAutoHide()) {
            setVisibility(View.GONE);
            dispatchVisibility(GONE);
        }

        if (adListener != null) {
            adListener.onNoAdReturned(response);
        }
    }

    @SuppressLint("NewApi")
    protected void notifyPageFinished() {
        // The counterpart of the auto-hide in the error paths: a finished page makes the view
        // VISIBLE again.
        if (isAutoHide()) {
            setVisibility(View.VISIBLE);
            dispatchVisibility(VISIBLE);
        }

        if (adListener != null) {
            adListener.onAdPageFinished();
        }
    }
    
    private class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Runs on every global layout; the flag inside keeps it to a single registration.
            registerScrollListener();

            for (ViewTreeObserver.OnGlobalLayoutListener l : layoutListeners) {
                l.onGlobalLayout();
            }
        }
    }

    /**
     * This is just a proxy for the MRAIDListener. The webView can be recreated any time, so this is used to always notify its callbacks without
     * having to take care of
     * recreating mraidBridge stuff.
     */
    private class MraidListenerProxy implements MRAIDListener {
        @Override
        public void onStateChange(MRAIDState newState) {
            // Events are dropped while no listener is set, and setMraidListener can change the
            // target at any time.
            if (mraidListener != null) {
                mraidListener.onStateChange(newState);
            }
        }

        @Override
        public void onClose(MRAIDState oldState) {
            if (mraidListener != null) {
                mraidListener.onClose(oldState);
            }
        }
    }

    private String buildEnvironmentJson() {
        JSONObject env = new JSONObject();
        String appName = "";
        // The result is a script line of the form var vrvenv={...}; and any JSONException returns
        // an empty string.
        final String FMT_DEFAULT = "var vrvenv=%s;";

        try {
            Resources res = getContext().getResources();
            // A missing app_name resource gives id 0, and getString then throws, so the name
            // becomes "unknown".
            int id = res.getIdentifier("app_name", "string", getContext().getPackageName());
            appName = getContext().getResources().getString(id);
        } catch (Exception ignored) {
            appName = "unknown";
        }

        try {
            env.put("appname", appName);
            env.put("admin", this.adminMode);
            env.put("scheme", orEmpty(scheme));
            env.put("alv", VerveAdSDK.sdkVersion());
            String usp = AdUtils.getIabPrivacyString(getContext());
            // An empty privacy string is sent as "N/A".
            env.put("us_privacy", !TextUtils.isEmpty(usp) ? usp : "N/A");

            //Add location data
            Location loc = lastRequest != null ? lastRequest.getLocation() : null;
            // The location block appears only when the last request has a location; a missing
            // accuracy is sent as -1.0 and an override as 1.
            if (loc != null) {
                JSONObject locationData = new JSONObject();
                locationData.put("timestamp", loc.getTime());
                locationData.put("acc", (loc.hasAccuracy() ? loc.getAccuracy() : -1.0));
                locationData.put("lat", loc.getLatitude());
                locationData.put("lon", loc.getLongitude());
                locationData.put("overridden", lastRequest.isLocationOverridden() ? 1 : 0);

                env.put("loc", locationData);
            }

            if (lastRequest != null) {
                JSONObject adViewData = new JSONObject();
                String position = lastRequest.getPosition().getName();
                // Listing beats inline, which beats the request's own position; an empty name
                // becomes "unknown".
                if(lastRequest.isListing()) {
                    position = AdPosition.LISTING.getName();
                }
                else if(lastRequest.isInline()) {
                    position = AdPosition.INLINE.getName();
                }

                if(TextUtils.isEmpty(position)) {
                    position = "unknown";
                }

                adViewData.put("position", position);

                env.put("adview", adViewData);
            }

            return String.format(Locale.ENGLISH, FMT_DEFAULT, env.toString());
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The scheme is ignored by this {@link com.garrotor.advert.AdView}.
     *
     * @param scheme - {@link java.lang.String}
     */
    @Override
    public void setScheme(String scheme) {
    }

    /**
     * Sets the base URL for the ad request. The current ad keyword is applied to it.
     *
     * @param baseUrl - {@link java.lang.String}
     */
    public void setBaseUrl(String baseUrl) {
        // Does nothing until adApi exists. With no keyword set on the view and a current URL of
        // "…?b=k1", the new base URL gets b=k1 appended.
        if (adApi != null) {
            // Without a keyword set on the view, the current keyword is the one its URL carries
            // (the stored partner keyword or the layout's).
            String current = adApi.getBaseAdUrl();
            String keyword = TextUtils.isEmpty(partnerKeyword) && current != null ? Uri.parse(current).getQueryParameter("b") : partnerKeyword;
            adApi.setBaseAdUrl(appendKeywordParam(baseUrl, keyword));
        }
    }

    /**
     * Stores the custom query string.
     *
     * @param customQuery - {@link java.lang.String}
     */
    @Override
    public void setCustomQuery(String customQuery) {
        // Only stored here.
        this.customQuery = customQuery;
    }

    /**
     * Sets a partner keyword. It is <b>vital</b> that this keyword is provided. If the AdView is not initialized yet, the keyword is applied
     * once initialization finishes.
     *
     * @param keyword - {@link java.lang.String}
     */
    public void setAdKeyword(String keyword) {
        // Before the view is ready only the last keyword is kept. flushQueuedRequest calls this
        // again once sdkReady is true, and the keyword then takes the direct path.
        if (!sdkReady) {
            queuedKeyword = keyword;
        } else {
            setKeywordIfEmpty(keyword);
            setAdKeywordInternal(keyword);
        }
    }

    /**
     * adApi must be set. The keyword replaces any b value in the current base URL and is
     * remembered for logging and setBaseUrl.
     */
    @VisibleForTesting
    void setAdKeywordInternal(String keyword) {
        // this method is also called when initializing with keyword
        partnerKeyword = keyword;
        String baseUrl = adApi.getBaseAdUrl();
        adApi.setBaseAdUrl(appendKeywordParam(baseUrl, keyword));
        sampleKeyword = "adsdkexample".equals(keyword);
    }

    private void setKeywordIfEmpty(String keyword) {
        if (TextUtils.isEmpty(appKey)) {
            // No stored partner keyword: warn and pass this keyword to the SDK instance.
            VerveLog.warn(getContext().getString(R.string.warning_adView_partnerKeywordEmpty, keyword));
            // The SDK method is private and is reached by reflection; any failure, including a
            // missing method, is ignored.
            try {
                VerveAdSDK sdk = VerveAdSDK.instance();
                if(sdk != null) {
                    Method method = sdk.getClass().getDeclaredMethod("setPartnerKeywordInternal", new Class[]{String.class});
                    method.setAccessible(true);
                    method.invoke(sdk, new Object[]{keyword});
                }
            } catch(Exception e) {
                // Ignored
            }
        }
    }

    private void updateVisibleState(boolean visible) {
        // Reports only real changes; without a tracker lastVisibleState does not change.
        if (impressionTracker != null && lastVisibleState != visible) {
            impressionTracker.setVisible(visible);
            lastVisibleState = visible;
        }
    }

    public boolean getLastVisibleState() {
        Rect rect = new Rect();
        // All four must hold. getLocalVisibleRect returns false when no part of the view is on
        // screen, so an off-screen or paused view reports false.
        return lastVisibleState && getVisibility() == View.VISIBLE && getLocalVisibleRect(rect) && !paused;
    }

    public boolean getDefaultVisibilityState() {
        // Returns the stored flag without the on-screen and pause checks that getLastVisibleState
        // adds.
        return lastVisibleState;
    }

    /**
     * Used internally. Associates the {@link com.garrotor.advert.VerveAdApi} instance attached with the {@link com.garrotor.advert.AdView}.
     *
     * @param api - {@link com.garrotor.advert.VerveAdApi}
     */
    public void setVerveAdApi(VerveAdApi api) {
        // From now on getOrCreateApi returns this instance instead of the cache.
        adApi = api;
    }

    void onExpandReady() {
    }

    void onResizeReady() {
    }

    // VerveAdSDK's calls for the host activity's start (shown), resume, pause (hidden) and stop
    // (paused): the same as the ad activities' calls in their onStart, onResume, onPause, onStop.
    void onHostShown() {
        onExpandReady();
    }

    void onHostResumed() {
        // Both lifecycle forwards are ignored in multi-window mode and when autoLifecycle is off.
        resumeIfAutoLifecycle();
    }

    void onHostPaused() {
        onResizeReady();
    }

    void onHostHidden() {
        pauseIfAutoLifecycle();
    }

    void resumeIfAutoLifecycle() {
        if (!AdUtils.isInMultiWindow((Activity) getContext())) {
            if (autoLifecycle) {
                resumeAdInternal();
            }
        }
    }

    void pauseIfAutoLifecycle() {
        if (!AdUtils.isInMultiWindow((Activity) getContext())) {
            if (autoLifecycle) {
                pauseAdInternal();
            }
        }
    }

    private void pauseAdInternal() {
        // A second pause only warns. The tracker learns of invisibility before the flags change,
        // and the visibility task is dropped so resume builds a fresh one.
        if (paused) {
            VerveLog.warn(getContext().getString(R.string.warning_adView_alreadyInPause));
            return;
        }

        updateVisibleState(false);

        if (visibilityLooper != null) {
            visibilityLooper.stop();
            visibilityLooper = null;
        }

        paused = true;
        resumed = false;

        if (webView != null) {
            webView.pauseAd();
        }

        // A finishing activity cancels any pending request, so no response arrives for a closing
        // screen.
        if (((Activity)getContext()).isFinishing()) {
            // If the activity is being finished (for example BACK pressed) abandon the pending ad request
            cancelAdRequest();
        }

        // While expand is opening its activity, the bridge is not told GONE.
        if (!expandInProgress) {
            dispatchVisibility(GONE);
        }
    }

    private void resumeAdInternal() {
        // Resume before init is a silent no-op; finishInit resumes later through
        // resumeIfSdkActivity when this activity is on top.
        if (!sdkReady) {
            return;
        }

        // Warns only when the view is both unpaused and resumed. destroy sets paused without
        // clearing resumed, so a later resume still goes through.
        if (!paused && resumed) {
            VerveLog.warn(getContext().getString(R.string.warning_adView_notPausedBeforeResume));
            return;
        }

        updateVisibleState(true);
        paused = false;
        resumed = true;
        expandInProgress = false;

        // Refreshed on each resume so the inline-video flag follows the activity's current window.
        updateHardwareAcceleration(getContext());

        if (webView != null) {
            webView.resumeAd();
        }
        startVisibilityLooper();
        notifyVisibilityChanged();
    }

    /**
     * Pauses this {@link com.garrotor.advert.AdView} - it is safe to call this when you have set auto-lifecycle to true, although it won't actually pause the ad for you.
     * It has an effect only when lifecycle handling is manual.
     */
    public void pause() {
        // Only manual lifecycle handling pauses here; with autoLifecycle on this only warns.
        if (autoLifecycle) {
            VerveLog.warn(getContext().getString(R.string.warning_adView_autoLifecyclePause));
        } else {
            pauseAdInternal();
        }
    }

    /**
     * Resumes this {@link com.garrotor.advert.AdView} - it is safe to call this when you have set auto-lifecycle to true, although it won't actually resume the ad for you. It has an
     * effect only when lifecycle handling is manual.
     */
    public void resume() {
        if (autoLifecycle) {
            VerveLog.warn(getContext().getString(R.string.warning_adView_autoLifecycleResume));
        } else {
            resumeAdInternal();
        }
    }

    public boolean isHardwareAccelerationEnabled() {
        return hardwareAccelerated;
    }

    public void onLeaveApplication() {
        // Calls the host listener only when one is set; WebView link handlers and the external
        // browser path call this.
        if (leaveAppListener != null) {
            leaveAppListener.onLeaveApplication();
        }
    }

    /**
     * Allows the developer to set an {@link com.garrotor.advert.OnLeaveApplicationListener}. Any previous listener is replaced.
     *
     * @param leaveAppListener - {@link com.garrotor.advert.OnLeaveApplicationListener}
     */
    public void setOnLeaveAppListener(OnLeaveApplicationListener leaveAppListener) {
        this.leaveAppListener =  leaveAppListener;
    }

    /**
     * Sets a listener that is notified of MRAID state changes and of the ad being closed.
     *
     * @param mraidListener - {@link com.garrotor.advert.MRAIDListener}
     */
    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    public MraidController getMraidBridge() {
        return mraidBridge;
    }

    /**
     * Allows you to set an {@link com.garrotor.advert.AdListener} for this instance of the {@link com.garrotor.advert.AdView}. You should set the {@link com.garrotor.advert.AdListener} before invoking
     * {@link #requestAd(com.garrotor.advert.AdRequest)} or else you may miss some of the callbacks.
     *
     * @param adListener
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Sets a {@link com.garrotor.advert.AdClickedListener} that is asked first when the ad is clicked and may handle the click itself.
     *
     * @param adClickedListener - {@link com.garrotor.advert.AdClickedListener}
     */
    public void setAdClickedListener(AdClickedListener adClickedListener) {
        this.adClickedListener = adClickedListener;
        // Pushes the new listener, which may be null, to every live interaction listener at once.
        updateClickListeners();
    }

    /**
     * The keyword is applied first, so a queued request uses the URL that carries it.
     */
    private void flushQueuedRequest() {
        if (!TextUtils.isEmpty(queuedKeyword)) {
            // sdkReady is already true here, so the keyword takes the direct branch.
            setAdKeyword(queuedKeyword);
            queuedKeyword = null;
        }
        if (queuedRequest != null) {
            // queueOrLoadRequest clears queuedRequest in its ready branch, so the request is not
            // sent twice.
            queueOrLoadRequest(queuedRequest, queuedNewWindow);
        }
    }

    /**
     * Performs a request on the {@link com.garrotor.advert.AdView}. After calling this method, an {@link com.garrotor.advert.Ad} will be returned and rendered on the {@link com.garrotor.advert.AdView}. If an error
     * occurs at any point in this process, {@link com.garrotor.advert.AdListener#onAdError(com.garrotor.advert.AdError)} will be fired.
     *
     * @param request - {@link com.garrotor.advert.AdRequest}
     */
    public void requestAd(AdRequest request) {
        queueOrLoadRequest(request, false);
    }

    private void queueOrLoadRequest(final AdRequest request, final boolean newWindow) {
        // Before init only the latest request is kept. After init a background check runs first,
        // then the listener gets INVALID_REQUEST if the SDK is initialized but switched off.
        if (!sdkReady) {
            queuedRequest = request;
            queuedNewWindow = newWindow;
        } else {
            queuedRequest = null;

            final Context context = getContext();
            new BackgroundTasks().fetchAsync(
                new BackgroundTasks.ResultProvider<Boolean>() {
                    @Override
                    public Boolean compute() {
                        boolean isInitialized = VerveAdSDK.isInitialized(context);
                        boolean isSdkOn = VerveAdSDK.isOn(context);
                        return isInitialized && !isSdkOn;
                    }

                    @Override
                    public void onResult(@Nullable Boolean result) {
                        // A null result counts as not blocked.
                        boolean blockRequestNeeded = result != null ? result : false;
                        if (blockRequestNeeded) {
                            // SDK was initialized but off.
                            VerveLog.error(context.getString(R.string.error_functionality_not_available_sdk_off));
                            if (adListener != null) {
                                adListener.onAdError(new AdError(AdError.Error.INVALID_REQUEST, null));
                            }
                        } else {
                            if (!request.isMediated()) {
                                // The log records "interstitial" with size "N/A" when expanded,
                                // otherwise "banner" with the AdSize request value; mediated
                                // requests are not logged.
                                String adType = expanded ? "interstitial" : "banner";
                                RequestLogger.getInstance().logAdRequest(
                                    getContext(),
                                    adType,
                                    partnerKeyword, expanded ? "N/A" : adSize.getAdRequestValue());
                            }

                            // A paused inline view whose activity is not the SDK's top activity
                            // gets INVALID_REQUEST instead of a load.
                            if (paused && !expanded && !resized && isNotSdkActivity(context)) {
                                if (adListener != null) {
                                    adListener.onAdError(new AdError(AdError.Error.INVALID_REQUEST, null));
                                }
                                return;
                            }

                            boolean autoStarted = false;
                            try {
                                // instance() throwing is taken to mean the SDK is not initialized
                                // yet, which starts auto initialization.
                                VerveAdSDK.instance();
                            } catch (Exception e) {
                                autoStarted = true;
                            }
                            if (autoStarted) {
                                new BackgroundTasks().fetchAsync(
                                    new BackgroundTasks.ResultProvider<String>() {
                                        @Override
                                        public String compute() {
                                            return ServiceUtils.getStoredPartnerKeyword(context);
                                        }

                                        @Override
                                        public void onResult(@Nullable String result) {
                                            boolean started = false;
                                            // Here a stored keyword beats the view's keyword:
                                            // stored "k1" and view keyword "k2" initialize with
                                            // "k1"; with no stored keyword "k2" is used.
                                            String partnerKeyword = TextUtils.isEmpty(result) ?
                                                    AdView.this.partnerKeyword : result;
                                            if (!TextUtils.isEmpty(partnerKeyword)) {
                                                Log.w("VerveAdSDK", "AdView - performing auto initialization...");
                                                started = true;
                                                // The load runs in the initialization callback, so
                                                // the request waits for the SDK; with no keyword it
                                                // loads at once.
                                                VerveAdSDK.initialize(
                                                        ((Activity)getContext()).getApplication(),
                                                        partnerKeyword, 1,
                                                        new VerveAdSDK.InitializationListener() {
                                                            @Override
                                                            public void onInitialized(VerveAdSDK verveAdSDK) {
                                                                loadRequest(request, newWindow);
                                                            }
                                                        }

                                                );
                                            } else {
                                                Log.w("VerveAdSDK", "AdView - cannot perform auto initialization, no partner keyword is provided!");
                                            }
                                            if (!started) {
                                                loadRequest(request, newWindow);
                                            }
                                        }
                                    }
                                );
                            } else {
                                loadRequest(request, newWindow);
                            }
                        }
                    }
                }
            );
        }
    }

    private void loadRequest(AdRequest request, boolean adminMode) {
        // The second argument is stored as adminMode. adApi must be set and have a base URL, or
        // this throws IllegalStateException.
        if (!canLoadAdOrNotify(adListener)) {
            return;
        }

        if (adApi.getBaseAdUrl() == null) {
            throw new IllegalStateException("The base URL needs to be set first");
        }

        // Any earlier pending request is cancelled, so only the newest request's result is
        // delivered.
        cancelAdRequest();
        pendingRequest = request;
        lastRequest = request;
        adPosition = request.getPosition();
        AdView.this.adminMode = adminMode;

        // The request takes the view's current state: the size, the fullscreen size, splash from
        // resized, interstitial from expanded, and the listing flag.
        request.setAdSize(adSize);
        request.setFullscreenAdSize(fullscreenSize);
        request.setSplash(resized);
        request.setInterstitial(expanded);
        request.setListing(listingMode);
        adApi.requestAd(request, new AdListenerBridge());
    }

    /**
     * Allows this request to be canceled. Useful for when the developer is impatient or decides the request is no longer needed.
     */
    public void cancelAdRequest() {
        // Does nothing without a pending request; each deliver method clears the pending request
        // when a result arrives.
        if (pendingRequest != null) {
            adApi.cancelRequest(pendingRequest);
            pendingRequest = null;
        }
    }

    /**
     * Cleared by each result; pauseAdInternal and loadRequest cancel through it.
     */
    private AdRequest pendingRequest;
    /**
     * Kept after delivery: buildEnvironmentJson and getWebView read its location and position.
     */
    private AdRequest lastRequest;

    private void setAdAndRender(Ad ad) {
        // Stored first, so a detached inline view renders the ad later in handleAttach.
        currentAd = ad;
        if (!attached && !isExpandedOrResized()) {
            return;
        }
        collapseAndStop();
        renderAd(ad);
    }

    /**
     * If set, the {@link com.garrotor.advert.AdView} will hide itself when receiving no ad or an error response.
     *
     * @return - {@code true} if the {@link com.garrotor.advert.AdView} will auto hide it self, {@code false} otherwise.
     */
    public boolean isAutoHide() {
        return autoHide;
    }

    /**
     * If set to true (it is false by default) the {@link com.garrotor.advert.AdView} will hide itself when receiving no ad or an error response.
     *
     * @param autoHide - {@code true} to auto hide this {@link com.garrotor.advert.AdView}, {@code false} otherwise.
     */
    public void setAutoHide(boolean autoHide) {
        // Takes effect on the next error, no-ad or page-finished callback.
        this.autoHide = autoHide;
    }

    /**
     * This is the initial scale at which the page begins to display. The argument scales the entire webview by that percentage. Using this will only establish the scale up, not scale down (I.E.
     * less than 100).
     *
     * @param initScale - {@link java.lang.Integer}
     */
    public void setInitialScaleUp(int initScale) {
        // Applied when the next WebView is set up, that is on the next render; values below 100
        // act as 100.
        initialScalePercent = initScale;
    }

    /**
     * Get the current {@link com.garrotor.advert.AdSize} enum value of the {@link com.garrotor.advert.AdView}.
     *
     * @return - {@link com.garrotor.advert.AdSize}
     */
    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Sets the {@link com.garrotor.advert.AdSize} enum value of the {@link com.garrotor.advert.AdView}.
     *
     * @param adSize - {@link com.garrotor.advert.AdSize}
     */
    public void setAdSize(AdSize adSize) {
        // Used by the next loadRequest and the next render.
        this.adSize = adSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(event.getAction () == android.view.MotionEvent.ACTION_DOWN) {
            // Focus is requested on touch down; the touch result still comes from FrameLayout.
            requestFocus();
        }
        return super.onTouchEvent(event);
    }

    public boolean expand(final String url) {
        // Without a bridge no ad has been set up, so there is nothing to expand.
        if (mraidBridge == null) {
            return false;
        }

        if (expandedContainer != null) {
            expandedContainer.setVisibility(View.GONE);
        }

        final Context ctx = getContext();
        ExpandedAdClickHandler callback = null;
        // With a URL, the click handler is registered so the host listener also reaches the new
        // activity, and this WebView is hidden after the activity starts. Without one, the view's
        // own WebView is handed to the activity.
        if (url != null) {
            callback = new ExpandedAdClickHandler(adClickedListener);
            addInteractionListener(callback);
        }
        Intent activityIntent = AdActivity.createIntent(
                getContext(),
                ComponentNames.browserActivityName,
                new BrowserActivity.Extras(mraidBridge, impressionTracker, url, url == null ? getWebView() : null, callback),
                true);

        // Set before startActivity, so the pause this causes does not send GONE to the bridge.
        expandInProgress = true;
        ctx.startActivity(activityIntent);
        saveBackground();

        if (url != null && webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    public void onMraidClose() {
        // Brings back a resized WebView and the saved background, then shows a WebView that expand
        // had hidden.
        collapseAndStop();
        restoreBackground();

        if (webView != null && webView.getVisibility() != VISIBLE) {
            webView.setVisibility(VISIBLE);
        }
    }

    public boolean resizeWebView() {
        if (mraidBridge == null) {
            return false;
        }

        // Returns false when the resize properties, current position, max size or screen size are
        // missing.
        ResizeProperties properties = mraidBridge.getResizeRequest() != null ? mraidBridge.getResizeRequest().getProperties() : null;
        Position currentPosition = mraidBridge.getCurrentPosition();

        if (properties == null || currentPosition == null) return false;

        Rect maxSize = mraidBridge.getMaxSizeRect();
        JsonSize resizedSize = mraidBridge.getScreenSize();

        if (maxSize == null || resizedSize == null) {
            return false;
        }

        final WebView newParent = getWebView();
        Context ctx = getContext();
        final CloseControlView closeControl = new CloseControlView(ctx, properties.getCustomClosePosition(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mraidBridge.close();
            }
        }, false);

        closeControl.setTag("closeControl");

        // The offset is the request offset plus the current position: offset (10,20) at position
        // (0,100) gives (10,120). Unless off-screen placement is allowed, it is clamped to the
        // screen.
        int[] closeControlOffsets = new int[] {properties.getOffsetX() + currentPosition.getX(), properties.getOffsetY() + currentPosition.getY()};
        int w = properties.getWidth();
        int h = properties.getHeight();

        // When offscreen is not allowed, keep the offsets within the screen
        if (!properties.isAllowOffscreen()) {
            AdUtils.clampToBounds(closeControlOffsets, new JsonSize(w, h), resizedSize);
        }

        // The return value of convertToAppScale() returns the values in
        // a dimension relative to the application so we just use a
        // percentage of the close control size.
        Point appScaleSize = closeControl.convertToAppScale(w, h);

        //Ensure the resized view is bigger than the close control region and the entire close button is visible
        if (w < closeControl.getControlWidthDP() ||
            h < closeControl.getControlHeightDP() ||
            !AdUtils.isRectInside(
                resizedSize.getWidth(),
                resizedSize.getHeight(),
                closeControlOffsets[0],
                closeControlOffsets[1],
                appScaleSize.x,
                appScaleSize.y,
                closeControl.getControlWidthDP(),
                closeControl.getControlHeightDP())) {
            mraidBridge.notifyError("entire close region is not visible", "resize");
            return false;
        }

        //update the existing expanded container
        if (expandedContainer == null) {
            // First resize: the WebView leaves this view for a new container on the root view, its
            // old layout params are saved for the restore, and the close control is added on top.
            ViewGroup rootView = (ViewGroup) getRootView();

            ViewParent parent = newParent.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(newParent);
            }

            originalLayoutParams = newParent.getLayoutParams();
            newParent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            expandedContainer = new FrameLayout(ctx);
            expandedContainer.addView(newParent);
            rootView.addView(expandedContainer);
            registerFriendlyView(expandedContainer);
            expandedContainer.bringToFront();
            expandedContainer.addView(closeControl);
            registerFriendlyView(closeControl);
            saveBackground();
        } else {
            // A later resize only swaps the close control, found by its tag, and keeps the
            // container.
            View oldCloseControl = expandedContainer.findViewWithTag("closeControl");
            expandedContainer.removeView(oldCloseControl);

            expandedContainer.addView(closeControl);
            registerFriendlyView(closeControl);
        }

        int adjustX = closeControlOffsets[0];
        int adjustY = closeControlOffsets[1];

        // dp offsets become pixels and are shifted by the max size rect. At density 2.0, an offset
        // of 10 with left 0 gives a leftMargin of 20.
        int x = AdUtils.dpToPx(ctx, (float) adjustX) + maxSize.left;
        int y = AdUtils.dpToPx(ctx, (float) adjustY) + maxSize.top;

        int widthResize = AdUtils.dpToPx(ctx, (float) w);
        int heightResize = AdUtils.dpToPx(ctx, (float) h);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthResize, heightResize, Gravity.TOP);
        params.topMargin = y;
        params.leftMargin = x;

        expandedContainer.setLayoutParams(params);
        expandedContainer.requestLayout();
        registerFriendlyView(expandedContainer);

        // A bridge close restores the layout, and a custom close hides the default indicator; no
        // host context is given.
        bridgeCloseListener = new MraidController.ViewCallbacks() {
            @Override
            public void onClose() {
                restoreFromExpanded();
            }

            @Override
            public void onCustomCloseChanged(boolean enabled) {
                closeControl.setShowDefaultIndicator(!enabled);
            }

            @Nullable
            @Override
            public Context getHostContext() {
                return null;
            }
        };

        mraidBridge.setViewCallbacks(bridgeCloseListener);
        mraidBridge.notifySizeChange(widthResize, heightResize);
        // Forced, so banner-type views keep measuring while resized even without visibility
        // subscribers.
        ensureVisibilityLooper(true);

        return true;
    }

    @Override
    public void draw (Canvas canvas) {
        super.draw(canvas);
        if(isInEditMode()) {
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(true);
            p.setTextSize(40);
            String text = "Ad will appear here";
            // The text is centered: x from the measured width, and the baseline moved down by half
            // of ascent plus descent.
            canvas.drawText(text, (getMeasuredWidth() - p.measureText(text)) / 2, getMeasuredHeight()/2 + Math.abs(p.descent() + p.ascent())/2, p);
        }
    }

    @SuppressLint ("SetTextI18n")
    private void addHiddenChildView (Context context) {
        // Added in finishInit before any WebView, as a GONE 30dp-high child centered in the view.
        final TextView childView = new TextView(context);
        childView.setVisibility(GONE);
        childView.setTextSize(14);
        childView.setText("v.child-view");
        childView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        childView.setBackgroundColor(0x60000000);
        childView.setGravity(Gravity.CENTER);
        childView.setPadding(8, 8, 8, 8);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, AdUtils.dpToPx(getContext(), 30.0F));
        layoutParams.gravity = Gravity.CENTER;
        addView(childView, layoutParams);
    }

    public void closeExpandedAd() {
        // Closes only while the bridge is in state 2 or 3.
        if (isBridgeExpanded()) {
            mraidBridge.close();
        }
    }

    private void attachScrollListener() {
        checkScrollState();

        // Called on every render after release has removed the trackers; it wires a fresh tracker
        // to the chosen container and, for lists and grids, puts the host's own listener back
        // through a dispatcher.
        if (interactionView != null && interactionView.get() != null) {
            View receiver = interactionView.get();

            if (receiver instanceof ScrollView || receiver instanceof WebView || receiver instanceof HorizontalScrollView) {
                interactionActive = true;

                viewScrollListener = new ScrollChangedTracker(interactionView.get(), false);
                receiver.getViewTreeObserver().addOnScrollChangedListener(viewScrollListener);
            } else if (receiver instanceof ListView) {
                interactionActive = true;
                listViewListener = new AbsListScrollTracker();
                if (userScrollListenerRef != null && userScrollListenerRef.get() != null) {
                    scrollDispatcher = new ScrollListenerDispatcher();
                    scrollDispatcher.addScrollListener(userScrollListenerRef.get());
                    scrollDispatcher.addScrollListener(listViewListener);
                    ((ListView) receiver).setOnScrollListener(scrollDispatcher);
                } else {
                    ((ListView) receiver).setOnScrollListener(listViewListener);
                }
            } else if (receiver instanceof GridView) {
                interactionActive = true;
                listViewListener = new AbsListScrollTracker();
                if (userScrollListenerRef != null && userScrollListenerRef.get() != null) {
                    scrollDispatcher = new ScrollListenerDispatcher();
                    scrollDispatcher.addScrollListener(userScrollListenerRef.get());
                    scrollDispatcher.addScrollListener(listViewListener);
                    ((GridView) receiver).setOnScrollListener(scrollDispatcher);
                } else {
                    ((GridView) receiver).setOnScrollListener(listViewListener);
                }
            } else if (receiver instanceof RecyclerView) {
                interactionActive = true;
                recyclerListener = new RecyclerScrollTracker();

                // The listener API is chosen at run time: addOnScrollListener when present,
                // otherwise the older setOnScrollListener.
                if (hasMethod(receiver, "addOnScrollListener", RecyclerView.OnScrollListener.class)) {
                    ((RecyclerView) receiver).addOnScrollListener(recyclerListener);
                } else if (hasMethod(receiver, "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
                    ((RecyclerView) receiver).setOnScrollListener(recyclerListener);
                }
            }
        }
    }

    private boolean hasMethod(Object object, String methodName, Class<?>... paramTypes) {
        try {
            // getMethod finds only public methods, inherited ones included.
            object.getClass().getMethod(methodName, paramTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean isAncestorOrSelf (View potentialParent) {
        // InlineAdView always counts as inside the container. Other views walk up from this view,
        // comparing view IDs rather than identity.
        if (this instanceof InlineAdView) {
            return true;
        }

        View currentView = this;

        while (currentView != null) {
            if (potentialParent.getId() == currentView.getId()) {
                return true;
            }

            if (currentView.getParent() instanceof View) {
                currentView = (View) currentView.getParent();
            } else {
                currentView = null;
            }
        }

        return false;
    }

    public void setViewInteraction (WebView webView) {
        checkScrollState();
        adInsideTarget = isAncestorOrSelf(webView);

        if (webView != null) {
            // The container is held weakly and reports absolute scroll positions, not deltas.
            interactionView = new WeakReference<>((View) webView);
            interactionActive = true;

            viewScrollListener = new ScrollChangedTracker(webView, false);
            webView.getViewTreeObserver().addOnScrollChangedListener(viewScrollListener);
        }
    }

    public void setViewInteraction (ScrollView scrollView) {
        checkScrollState();
        adInsideTarget = isAncestorOrSelf(scrollView);

        if (scrollView != null) {
            interactionView = new WeakReference<>((View) scrollView);
            interactionActive = true;

            viewScrollListener = new ScrollChangedTracker(scrollView, false);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(viewScrollListener);
        }
    }

    public void setViewInteraction (HorizontalScrollView hScrollView) {
        checkScrollState();
        adInsideTarget = isAncestorOrSelf(hScrollView);

        if (hScrollView != null) {
            interactionView = new WeakReference<>((View) hScrollView);
            interactionActive = true;

            viewScrollListener = new ScrollChangedTracker(hScrollView, false);
            hScrollView.getViewTreeObserver().addOnScrollChangedListener(viewScrollListener);
        }
    }

    public void setViewInteraction (ListView listView) {
        setViewInteraction(listView, null);
    }

    public void setViewInteraction (ListView listView, AbsListView.OnScrollListener userDefinedScrollListener) {
        adInsideTarget = isAncestorOrSelf(listView);
        checkScrollState();

        if (listView != null) {
            interactionView = new WeakReference<>((View) listView);
            interactionActive = true;

            listViewListener = new AbsListScrollTracker();
            // The host listener is kept weakly for later re-wiring; the dispatcher calls it before
            // the tracker.
            if (userDefinedScrollListener != null) {
                userScrollListenerRef = new WeakReference<>(userDefinedScrollListener);
                scrollDispatcher = new ScrollListenerDispatcher();
                scrollDispatcher.addScrollListener(userDefinedScrollListener);
                scrollDispatcher.addScrollListener(listViewListener);
                listView.setOnScrollListener(scrollDispatcher);
            } else {
                listView.setOnScrollListener(listViewListener);
            }
        }
    }

    public void setViewInteraction (GridView gridView) {
        setViewInteraction(gridView, null);
    }

    public void setViewInteraction (GridView listView, AbsListView.OnScrollListener userDefinedScrollListener) {
        adInsideTarget = isAncestorOrSelf(listView);
        checkScrollState();

        if (listView != null) {
            interactionView = new WeakReference<>((View) listView);
            interactionActive = true;

            listViewListener = new AbsListScrollTracker();
            if (userDefinedScrollListener != null) {
                userScrollListenerRef = new WeakReference<>(userDefinedScrollListener);
                scrollDispatcher = new ScrollListenerDispatcher();
                scrollDispatcher.addScrollListener(userDefinedScrollListener);
                scrollDispatcher.addScrollListener(listViewListener);
                listView.setOnScrollListener(scrollDispatcher);
            } else {
                listView.setOnScrollListener(listViewListener);
            }
        }
    }

    public void setViewInteraction (RecyclerView recyclerView) {
        adInsideTarget = isAncestorOrSelf(recyclerView);
        checkScrollState();

        if (recyclerView != null) {
            interactionView = new WeakReference<>((View) recyclerView);
            interactionActive = true;

            // The old tracker is removed from this RecyclerView first, so two trackers do not
            // report the same scroll.
            if (recyclerListener != null) {
                recyclerView.removeOnScrollListener(recyclerListener);
            }
            recyclerListener = new RecyclerScrollTracker();

            if (hasMethod(recyclerView, "addOnScrollListener", RecyclerView.OnScrollListener.class)) {
                recyclerView.addOnScrollListener(recyclerListener);
            } else if (hasMethod(recyclerView, "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
                recyclerView.setOnScrollListener(recyclerListener);
            }
        }
    }

    @SuppressWarnings ("ConstantConditions")
    private void checkScrollState() {
        if (interactionActive) {
        }
    }

    @SuppressLint ("DrawAllocation")
    public void setScrollableSize(Point mainViewOrigin, Size mainViewSize, Size clippingViewSize, Point scrollOffset) {
        // Outside sizes count only when no container is wired; the origin is then (0,0) and the ad
        // size is sent only when adInsideTarget holds.
        if (!interactionActive) {
            Point adViewOrigin = getAdViewOrigin();
            Size adViewSize = getAdViewSize();
            dispatchScrollableSize(mainViewOrigin, mainViewSize, clippingViewSize, scrollOffset, adViewOrigin, adViewSize);
        }
    }

    private void dispatchScrollableSize(Point mainViewOrigin, Size mainViewSize, Size clippingViewSize, Point scrollOffset, Point adViewOrigin, Size adViewSize) {
        // The tracker gets the full geometry, and the bridge is only told that a scroll happened.
        if (impressionTracker != null) {
            impressionTracker.updateScrollState(mainViewOrigin, mainViewSize, clippingViewSize, scrollOffset, adViewOrigin, adViewSize, adInsideTarget);
        }

        if (mraidBridge != null) {
            mraidBridge.onScrollChanged();
        }
    }

    /**
     * Adds up dx and dy, never below zero: a total of 10 followed by dy -30 gives 0, not -20.
     */
    private class RecyclerScrollTracker extends RecyclerView.OnScrollListener {
        private int totalScrollX = 0;
        private int totalScrollY = 0;

        public RecyclerScrollTracker() {
            super();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            totalScrollX += dx;
            totalScrollY += dy;

            totalScrollX = totalScrollX < 0 ? 0 : totalScrollX;
            totalScrollY = totalScrollY < 0 ? 0 : totalScrollY;

            Point mainViewOrigin = new Point((int)recyclerView.getX(), (int)recyclerView.getY());
            Size mainViewSize = new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), recyclerView.getWidth()),
                com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), recyclerView.getHeight()));
            Size clippingViewSize = getContentSize(recyclerView);
            Point scrollOffset = new Point(totalScrollX, totalScrollY);
            Point adViewOrigin = AdView.this.getAdViewOrigin();
            Size adViewSize = getAdViewSize();

            dispatchScrollableSize(mainViewOrigin, mainViewSize, clippingViewSize, scrollOffset, adViewOrigin, adViewSize);
        }
    }

    /**
     * Measures list scroll through an anchor child: the middle child's top is recorded, and each
     * scroll adds how far it moved.
     */
    public class AbsListScrollTracker implements AbsListView.OnScrollListener {
        private int scrollOffset = 0;
        private View anchorView;
        private int anchorTop, anchorPosition;

        public AbsListScrollTracker() {
            super();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                // A drag or fling picks an anchor when none is held.
                if (anchorView == null) {
                    captureAnchorChild(view);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (anchorView == null) {
                captureAnchorChild(view);
            } else {
                // The anchor is valid only while it is still a child of this list at the same
                // adapter position; a recycled anchor is dropped and the next scroll picks a new
                // one.
                boolean anchorViewStillValid = anchorView.getParent() == view && view.getPositionForView(anchorView) == anchorPosition;
                if (anchorViewStillValid) {
                    int newTop = anchorView.getTop();
                    // A top moving from 200 to 150 gives yScroll 50, added to the running offset;
                    // the anchor is then taken again so the next delta starts here.
                    int yScroll = newTop - anchorTop;
                    yScroll *= -1;
                    scrollOffset += yScroll;

                    Point mainViewOrigin = new Point(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), (int)view.getX()), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), (int)view.getY()));
                    Size mainViewSize = new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), view.getWidth()),
                        com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), view.getHeight()));
                    Size clippingViewSize = getContentSize(view);
                    Point scrollOffset = new Point(0, com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), this.scrollOffset));
                    Point adViewOrigin = AdView.this.getAdViewOrigin();
                    Size adViewSize = getAdViewSize();

                    dispatchScrollableSize(mainViewOrigin, mainViewSize, clippingViewSize, scrollOffset, adViewOrigin, adViewSize);

                    captureAnchorChild(view);
                } else {
                    anchorView = null;
                }
            }
        }

        private void captureAnchorChild(AbsListView view) {
            // An empty list keeps the old anchor fields.
            if (view.getChildCount() > 0) {
                anchorView = getMiddleChild(view);
                anchorTop = anchorView.getTop();
                anchorPosition = view.getPositionForView(anchorView);
            }
        }

        private View getMiddleChild(AbsListView view) {
            // With 5 children this is index 2, and with 4 it is index 2 as well.
            return view.getChildAt(view.getChildCount() / 2);
        }
    }

    public class ScrollChangedTracker implements ViewTreeObserver.OnScrollChangedListener {
        private final WeakReference<View> viewRef;

        int lastScrollX = 0;
        int lastScrollY = 0;
        boolean useScrollDelta = false;

        /**
         * The starting scroll is recorded now so the first delta in delta mode is measured from
         * here.
         */
        public ScrollChangedTracker(View view, boolean useDelta) {
            useScrollDelta = useDelta;
            viewRef = new WeakReference<>(view);

            lastScrollX = view.getScrollX();
            lastScrollY = view.getScrollY();
        }

        @Override
        public void onScrollChanged() {
            if (viewRef == null || viewRef.get() == null) {
                return;
            }

            View view = viewRef.get();

            if (view == null) {
                return;
            }

            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();

            // The view is cast to ViewGroup, so the tracker may only be given ViewGroup
            // containers.
            Size clippingViewSize = getContentSize((ViewGroup)view);
            Point scrollOffset;

            // Delta mode reports the change since the last event; otherwise the absolute scroll is
            // reported, both converted to dp.
            if (useScrollDelta) {
                int deltaX = scrollX - lastScrollX;
                int deltaY = scrollY - lastScrollY;

                lastScrollX = scrollX;
                lastScrollY = scrollY;

                scrollOffset = new Point(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), deltaX), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), deltaY));
            } else {
                scrollOffset = new Point(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), scrollX), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), scrollY));
            }

            Point mainViewOrigin = new Point(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), (int)view.getX()), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), (int)view.getY()));
            Size mainViewSize = new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), view.getWidth()),
                com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), view.getHeight()));
            Point adViewOrigin = AdView.this.getAdViewOrigin();
            Size adViewSize = getAdViewSize();

            dispatchScrollableSize(mainViewOrigin, mainViewSize, clippingViewSize, scrollOffset, adViewOrigin, adViewSize);
        }
    }

    /**
     * Forwards each list event to all listeners in the order they were added.
     */
    private static class ScrollListenerDispatcher implements AbsListView.OnScrollListener {
        private final List<AbsListView.OnScrollListener> listeners = new ArrayList<>();

        public ScrollListenerDispatcher() {
        }

        public void addScrollListener(AbsListView.OnScrollListener listener) {
            listeners.add(listener);
        }

        public void removeScrollListener(AbsListView.OnScrollListener listener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        /**
         * Scroll-state changes and onScroll calls both reach the listeners.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            for (AbsListView.OnScrollListener listener : listeners) {
                listener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (AbsListView.OnScrollListener listener : listeners) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    private void detachScrollListener() {
        if (interactionView != null) {
            View view = interactionView.get();

            if (view != null) {
                // Scroll views and WebViews lose their tree-observer tracker; lists and grids drop
                // the tracker from the dispatcher only when one exists; RecyclerViews lose it
                // through whichever method they expose.
                if (view instanceof WebView || view instanceof HorizontalScrollView || view instanceof ScrollView) {
                    view.getViewTreeObserver().removeOnScrollChangedListener(viewScrollListener);
                    viewScrollListener = null;
                } else if (view instanceof ListView) {
                    if (scrollDispatcher != null) {
                        scrollDispatcher.removeScrollListener(listViewListener);
                        listViewListener = null;
                    }
                } else if (view instanceof GridView) {
                    if (scrollDispatcher != null) {
                        scrollDispatcher.removeScrollListener(listViewListener);
                        listViewListener = null;
                    }
                } else if (view instanceof RecyclerView) {
                    if (hasMethod(view, "removeOnScrollListener", RecyclerView.OnScrollListener.class)) {
                        ((RecyclerView) view).removeOnScrollListener(recyclerListener);
                    } else if (hasMethod(view, "setOnScrollListener", RecyclerView.OnScrollListener.class)) {
                        ((RecyclerView) view).setOnScrollListener(null);
                    }
                    recyclerListener = null;
                }
            }
        }

        interactionActive = false;
    }

    @SuppressWarnings ("SuspiciousNameCombination")
    @SuppressLint ("DrawAllocation")
    private Size getAdViewSize() {
        // The size comes from layout params, so MATCH_PARENT and WRAP_CONTENT values go through as
        // they are; null when the ad is not inside the container.
        if (adInsideTarget) {
            return new Size(AdUtils.pxToDp(getContext(), getLayoutParams().width), AdUtils.pxToDp(getContext(), getLayoutParams().height));
        } else {
            return null;
        }
    }

    private Point getAdViewOrigin() {
        float x = 0;
        float y = 0;

        // Adds the getX and getY of this view and each ancestor up to the container, which is left
        // out. An ad at y 40 inside a child at y 300 of the container gives 340px before dp
        // conversion.
        if (interactionActive && interactionView != null) {
            View interactionView = this.interactionView.get();

            if (interactionView != null) {
                View currentView = this;

                while (currentView != null) {
                    if (currentView == interactionView) {
                        break;
                    }

                    x += currentView.getX();
                    y += currentView.getY();

                    if (currentView.getParent() instanceof View) {
                        currentView = (View) currentView.getParent();
                    } else {
                        currentView = null;
                    }
                }
            }
        }

        return new Point(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), (int) x), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), (int)y));
    }

    @SuppressWarnings ({ "SuspiciousNameCombination", "ConstantConditions" })
    @SuppressLint ("NewApi")
    private Size getContentSize(ViewGroup view) {
        // Scroll views use their first child, a WebView its content height, and lists and grids
        // the sum of their child heights; anything else, or an empty scroll view, gives 0x0.
        if (view != null) {
            if (view instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) view;

                if (scrollView.getChildCount() > 0) {
                    View innerView = scrollView.getChildAt(0);
                    return new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), innerView.getWidth()), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), innerView.getHeight()));
                }
            } else if (view instanceof WebView) {
                WebView wv = (WebView) view;

                Size val = new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), wv.getWidth()), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), wv.getContentHeight()));

                return val;
            } else if (view instanceof HorizontalScrollView) {
                HorizontalScrollView hscrollview = (HorizontalScrollView) view;

                if (hscrollview.getChildCount() > 0) {
                    View innerView = hscrollview.getChildAt(0);

                    return new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), innerView.getWidth()), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), innerView.getHeight()));
                }
            } else if (view instanceof ListView) {
                ListView listView = (ListView) view;

                int height = sumChildHeights(listView);

                return new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), listView.getWidth()), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), height));
            } else if (view instanceof GridView) {
                GridView listView = (GridView) view;

                int height = sumChildHeights(listView);

                return new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), listView.getWidth()), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), height));
            } else if (view instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) view;

                int height = sumChildHeights(recyclerView);
                return new Size(com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), recyclerView.getWidth()), com.garrotor.advert.internal.AdUtils.pxToDp(getContext(), height));
            }
        }

        return new Size(0, 0);
    }

    private int sumChildHeights(ViewGroup view) {
        int total = 0;

        // Only laid-out children count, so for lists this is the height of the visible rows, not
        // the whole adapter.
        for (int i = 0, l = view.getChildCount(); i < l; i++) {
            View item = view.getChildAt(i);
            if (item != null) {
                total += item.getHeight();
            }
        }

        return total;
    }

    private boolean isBridgeExpanded() {
        // States 2 and 3 both count here.
        return mraidBridge != null && (mraidBridge.getState() == 3 || mraidBridge.getState() == 2);
    }

    public void setTouchIgnoreZones(List<ElementBounds> touchIgnoreZones) {
        // Applied only to the current WebView; a WebView built by the next render does not receive
        // them.
        if (webView != null) {
            webView.setTouchIgnoreZones(touchIgnoreZones);
        }
    }

    /**
     * This method parses the view reference received and traverses the tree in order to collect the touch zones.
     * <br/>
     * <b>Note that this method does take some time to execute!</b>
     * @param layoutReferenceCollapsed A reference for the layout that is supposed to be rendered during collapsed state
     * @return <code>true</code> in case parsing has finished successfully, <code>false</code> otherwise
     */
    public boolean setStylingMetadata(@LayoutRes int layoutReferenceCollapsed) {
        // Inflated with the application context and no parent, so the root's own layout params are
        // not applied.
        View collapsed = ((LayoutInflater)getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
            inflate(layoutReferenceCollapsed, null);
        return setStylingMetadata(collapsed, null);
    }

    /**
     * This method parses the view references received and traverses the tree in order to collect the touch zones.
     * <br/>
     * <b>Note that this method does take some time to execute!</b>
     * @param layoutReferenceCollapsed A reference for the layout that is supposed to be rendered during collapsed state
     * @param layoutReferenceExpanded A reference for the layout that is supposed to be rendered during expanded state
     * @return <code>true</code> in case parsing has finished successfully, <code>false</code> otherwise
     */
    public boolean setStylingMetadata(@LayoutRes int layoutReferenceCollapsed, @LayoutRes int layoutReferenceExpanded) {
        LayoutInflater inflater = (LayoutInflater)getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View collapsed = inflater.inflate(layoutReferenceCollapsed, null);
        View expanded = inflater.inflate(layoutReferenceExpanded, null);
        return setStylingMetadata(collapsed, expanded);
    }

    /**
     * This method parses the view references received and traverses the trees in order to collect the touch zones.
     * <br/>
     * <b>Note that this method does take some time to execute!</b>
     * @param viewCollapsed A reference for the view that is supposed to be rendered during collapsed state
     * @param viewExpanded A reference for the view that is supposed to be rendered during expanded state
     * @return <code>true</code> in case parsing has finished successfully, <code>false</code> otherwise
     */
    public boolean setStylingMetadata(@NonNull View viewCollapsed, @Nullable View viewExpanded) {
        // The view's layout params are passed as a Point, so MATCH_PARENT or WRAP_CONTENT may
        // arrive as their negative constants.
        return getStylingMetadataViewParser().parseStyling(viewCollapsed, viewExpanded, new Point(getLayoutParams().width, getLayoutParams().height));
    }

    /**
     * Returns <code>true</code> in case touch ignore zones have been set using {@link #setStylingMetadata}, {@link #setStylingMetadata},
     * <code>false</code> otherwise.
     * @return <code>true</code> or <code>false</code>.
     */
    public boolean isStylingMetadataSet() {
        return getStylingMetadataViewParser().hasStyling();
    }

    /**
     * Returns the set of touch zones for the view that {@link #setStylingMetadata} was called on.
     * @return JSONObject with representation of the touch ignore zones
     */
    public JSONObject getStylingMetadata() {
        return getStylingMetadataViewParser().buildStylingMetadata();
    }

    @NonNull
    private StylingMetadataParser getStylingMetadataViewParser() {
        // Created on first use and kept, so the styling persists across renders.
        if (stylingParser == null) {
            stylingParser = new StylingMetadataParser();
        }
        return stylingParser;
    }

    public void registerFriendlyView(View view) {
        pruneFriendlyViews();

        // getWebView builds a WebView if none exists; the view is forwarded to it only while
        // tracking is active but is always recorded here.
        if(getWebView().isTrackingActive()) {
            getWebView().addFriendlyView(view);
        }
        friendlyViews.add(new WeakReference<>(view));
    }

    private void pruneFriendlyViews() {
        // Removes entries whose views have been collected, so the list does not keep growing with
        // dead references.
        for(Iterator<WeakReference<View>> iter = friendlyViews.iterator(); iter.hasNext();) {
            WeakReference<View> ref = iter.next();
            if(ref == null || ref.get() == null) {
                iter.remove();
            }
        }
    }

    /**
     * Call this method to allow passing on to your {@link com.garrotor.advert.AdRequestNewBoundsCallback} implementation
     * the request for a resize that was fired by the AdView (MRAID)
     * @param callback
     */
    public void setAdResizeCallback(AdRequestNewBoundsCallback callback) {
        newBoundsCallback = callback;
    }

    /**
     * Returns whether the callback was set
     * @return {@code true} if a {@link com.garrotor.advert.AdRequestNewBoundsCallback} implementation was set, {@code false} otherwise
     */
    public boolean isAdResizeCallbackSet() {
        return newBoundsCallback != null;
    }

    /**
     * Propagates the bounds received from the resize request (MRAID) to the previously
     * set {@link com.garrotor.advert.AdRequestNewBoundsCallback}.
     */
    public void invokeAdResizeCallback(ResizeBounds currentDimensions, boolean allowOffScreen, String closePosition) {
        if (newBoundsCallback != null) {
            // Nothing is called when no callback is set; the handler carries the close position,
            // this view, the dimensions and the flag back into the SDK.
            CompletionHandler handler = new CompletionHandler(closePosition, this, currentDimensions, allowOffScreen);
            newBoundsCallback.onAdRequestNewBounds(currentDimensions, allowOffScreen, handler);
        }
    }

    void applyResize(final String positionClose, final boolean allowOffScreen, @Nullable final ResizeBounds lastDimensions, final ResizeBounds newDimensions, final boolean fullResize) {
        // The resize runs on the main thread only when allowOffScreen is true. The tracker always
        // hears the result: success follows that flag, and failure carries "Not enough space.".
        if (allowOffScreen) {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    resizeHandler.resize(getContext(), AdView.this, newDimensions, fullResize);
                }
            });
        }

        if (impressionTracker != null) {
            impressionTracker.onResizeResult(allowOffScreen, !allowOffScreen ? "Not enough space." : null, lastDimensions, positionClose);
        }
    }

    public void fitToBounds(@Nullable Size bounds) {
        // Forwarded only when a tracker exists.
        if (impressionTracker != null) {
            impressionTracker.fitToBounds(bounds);
        }
    }

    private void postOnMainThread(Runnable r) {
        // Posts to the main looper whatever thread this is called from.
        new Handler(Looper.getMainLooper()).post(r);
    }

    String getActivityName() {
        return activityClassName;
    }

    private void initSdkTracking(Context context) {
        if (!(this instanceof SplashAdView) && !(this instanceof InterstitialAdView)) {
            // Only the banner and inline ad views are tracked per activity.
            if (!autoLifecycle) {
                return;
            }

            // paused is set from whether this activity is the SDK's top activity. Any Throwable,
            // such as an SDK that is not initialized, leaves the view as it was.
            try {
                VerveAdSDK sdk = VerveAdSDK.instance();
                paused = !(((Activity) context).getClass().getName().equalsIgnoreCase(sdk.getTopActivityName()));
                activityClassName = context.getClass().getName();
                sdk.addAdView(this);
            } catch (Throwable ignore) {
                // We don't want the embedded AdView instance to crash their app.
            }
        }
    }

    private boolean isNotSdkActivity(@NonNull Context context) {
        try {
            VerveAdSDK sdk = VerveAdSDK.instance();
            // Any failure, including an SDK that is not initialized, counts as not the top
            // activity.
            return !((Activity) context).getClass().getName().equalsIgnoreCase(sdk.getTopActivityName());
        } catch (Throwable ignore) {
            // We don't want the embedded AdView instance to crash their app.
        }
        // If sdk not initialized, fail.
        return true;
    }

    /** Tells the SDK that any lifecycle method is handled by this {@link com.garrotor.advert.AdView}. */
    public boolean isAutoLifecycleHandling() {
        return autoLifecycle;
    }

    /**
     * Tells the SDK that lifecycle methods are handled by this AdView.
     * @param autoLifecycle {@code true} (default) for keeping the Ad automatically handling lifecycle methods of their hosting {@link android.app.Activity}.
     * {@code false} to tell the SDK that resume and pause lifecycle is managed manually through {@link #pause()} and {@link #resume()} calls.
     */
    public void setAutoLifecycleHandling(boolean autoLifecycle) {
        // Only real transitions act: switching off unregisters from the SDK, and switching on
        // registers again.
        if (this.autoLifecycle && !autoLifecycle) {
            // Turning auto lifecycle off removes this ad view from the ones the SDK holds.
            unregisterActivity();
        }
        else if (!this.autoLifecycle && autoLifecycle) {
            initSdkTracking(getContext());
        }
        this.autoLifecycle = autoLifecycle;
    }

    protected void unregisterActivity() {
        String activityName = getActivityName();
        // Registration happens only after initSdkTracking has recorded an activity name.
        if(!TextUtils.isEmpty(activityName)) {
            try {
                VerveAdSDK.instance().removeAdView(this);
            } catch(Exception ignored) {
                //Base class, ignore.
            }
        }
    }

    /**
     * Returns whether the ads will be displayed without padding, so that they can be placed on lists or web views.
     * @return {code true} when listing mode is set.
     */
    public boolean isListingMode() {
        return listingMode;
    }

    /**
     * Displays the ad without padding, so that it can be placed on lists or web views.
     * @param enabled {@code true} to set listing mode (banners only).
     */
    public void setListingMode(boolean enabled) {
        // Cannot be turned on while expanded or resized; the templates pick it up on the next
        // render.
        listingMode = enabled && !isExpandedOrResized();
    }

    public static void enableCrashLyticsReporting(boolean enable) {
    }

    /**
     * @return the ad position enum passed to AdView when performing an AdRequest, {@link com.garrotor.advert.AdPosition#UNKNOWN} if there was no ad request from the SDK yet.
     */
    public AdPosition getAdPosition() {
        // UNKNOWN until loadRequest records a request's position.
        return adPosition;
    }

}
