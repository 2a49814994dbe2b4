/*
 * Shows one ad inside a FrameLayout by rendering it in a lazily built AdWebView that carries an
 * MRAID bridge and a VRVSDK bridge. requestAd checks that loading is allowed, records the request,
 * stamps it with this view's size and placement flags and hands it to a VerveAdApi. The API's
 * callbacks come back through AdListenerForwarder into adLoaded, adFailed or adEmpty, and a loaded
 * ad goes through loadAd and showAd into one of three HTML paths. MRAID resize moves the web view
 * into a container on the root view, and expand starts a separate activity. Attach, detach, pause
 * and resume keep the bridges informed. Scroll listeners on the host's scrollable view feed
 * positions to the VRVSDK bridge.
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
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.AdViewAdClickListenerObserver;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.internal.AdWebViewClient;
import com.garrotor.advert.internal.CloseControl;
import com.garrotor.advert.internal.ExpandedAdActivity;
import com.garrotor.advert.internal.ExpandedAdClickListenerObserver;
import com.garrotor.advert.internal.GlobalState;
import com.garrotor.advert.internal.LogAdvertisementTask;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.MRAIDBridge;
import com.garrotor.advert.internal.MRAIDUpdateDefaultPosition;
import com.garrotor.advert.internal.MRAIDViewScrollListener;
import com.garrotor.advert.internal.MRAIDVisibilityCheck;
import com.garrotor.advert.internal.RemoveParentTask;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.VRVSDKBridge;
import com.garrotor.advert.internal.ZipManager;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.mraidtypes.ResizeProperties;
import com.garrotor.advert.internal.mraidtypes.Size;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.GeoUrlOpener;
import com.garrotor.advert.internal.urlhandling.MailUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;
import com.garrotor.advert.internal.webvideo.VideoWebChromeClient;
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
 * This is the view you should add to your layout to show ads.
 * <p/>
 * Use {@link AdView#setViewInteraction} if the view is inside a scrollable view such as a ScrollView or ListView.
 * <p/>
 * Use {@link AdView#setAdClickedListener(AdClickedListener)} if you want to get a callback when your users click on the ad.
 * <p/>
 * Use {@link AdView#setAdListener(AdListener)} if you want to get a callback when the ad is loaded.
 * <p/>
 * Use {@link AdView#requestAd(AdRequest)} when you want to show an ad. The listeners will be notified when
 * the request is complete.
 * <p/>
 */
public class AdView extends FrameLayout implements CloseExpandedListener, CustomOptions {
    /**
     * Used as both the base URL and the history URL in every loadDataWithBaseURL call, so relative
     * references in the generated HTML resolve against it.
     */
    private static final String TEMPLATE_BASE_URL = "http://template.baseurl/";

    /**
     * Endpoint for the no-argument constructor, and the fallback in appendPartnerKeyword when no
     * base URL was given.
     */
    private static final String DEFAULT_BANNER_URL = "http://ads.adsdk.example/banner";
    /**
     * A keyword equal to this value turns on the red test-warning overlay; the constructors and
     * setAdKeyword compare against it.
     */
    private static final String TEST_PARTNER_KEYWORD = "adsdkexample";
    private static final boolean ENABLED = true;
    private static final String TEST_KEYWORD_TEXT = "TEST KEYWORD";
    /**
     * Name of a boolean resource read in registerLayoutListener, defaulting to false;
     * scheduleScreenshot does nothing unless it is true.
     */
    private static final String INTERNAL_LOGGING_RES_NAME = "internal_ad_logging";


    private AdListener adListener;
    private AdClickedListener adClickedListener;
    protected AdWebView webView;

    /**
     * Can be the same instance as other AdViews built for the same base URL through apiCache, so
     * base URL changes made through it are seen by those views too.
     */
    private VerveAdApi adApi;

    /**
     * Non-null only between requestAd and the first API callback; cancelAdRequest uses it to
     * cancel the request still in flight.
     */
    private AdRequest pendingRequest;

    // Last request made, kept for the feedback body and the environment info (e.g. location).
    private AdRequest lastRequest;
    /**
     * Reassigned on every request and read by updateFeedbackVisibility once an ad is shown.
     */
    private boolean showFeedbackButton = false;
    /**
     * Turns on delayed screenshots after an inline page finishes, and is written into the
     * environment JSON and the request's admin flag.
     */
    private boolean inAdminMode = false;
    /**
     * Kept while the view is detached so onAttachedToWindow can show it again; also the source of
     * the clickthrough URL and of the raw response quoted in feedback.
     */
    private Ad currentAd;

    /**
     * Drives the frame size in configureWebView, the template choice in the load methods and the
     * size sent with each request; the XML constructor can overwrite it.
     */
    protected AdSize adSize = AdSize.BANNER;
    /**
     * Only consulted for fullscreen ads, to pick the tablet or the phone fullscreen raw template.
     */
    protected FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;
    private boolean showTestWarning = false;

    /**
     * Created together with the web view in getWebView and set to null in destroy, so many methods
     * read null as "no ad page loaded".
     */
    protected MRAIDBridge mraidBridge;
    private MRAIDListener mraidListener;
    protected Button feedbackButton;
    /**
     * Target of dispatchScroll; scroll data is dropped while it is null.
     */
    private VRVSDKBridge vrvsdkBridge;

    // detect hardware acceleration
    private boolean hardwareAccelerated = false;

    /**
     * Static so that the screenshot runnables of every AdView see one flag; the task listener
     * writes it through the synchronized accessors.
     */
    private static boolean screenshotInProgress = false;
    /**
     * Set just before expand starts the expanded activity, so the onPause that follows does not
     * report the ad as hidden; onResume clears it.
     */
    private boolean expandLaunched = false;
    /**
     * Screenshot scheduling state: the handler and runnable post the delayed check, the task does
     * the capture and the listener keeps screenshotInProgress current; cancelScreenshot clears all
     * four.
     */
    private Handler screenshotHandler;
    private Runnable screenshotRunnable;
    private LogAdvertisementTask screenshotTask;
    private OnLeaveApplicationListener leaveAppListener;
    private LogAdvertisementTask.OnScreenshotTaskListener screenshotListener;

    /**
     * Percentage applied to the banner frame and the web view's initial scale; values below 100
     * leave the frame unscaled and use 100 for the scale.
     */
    private int initialScalePercent = 100;

    /**
     * Inline ads are only rendered while this is true; loadAd returns early otherwise.
     */
    private boolean attachedToWindow;
    private boolean visibleFlag;
    private boolean viewInteractionSet = false;
    private boolean pageFinished;
    /**
     * When true the view hides itself on error or empty responses and shows itself again when the
     * ad page finishes.
     */
    protected boolean autoHide = false;

    // set while the host activity is paused
    private boolean paused;

    /**
     * Protected placement flags, never set in this class; together they choose fullscreen layout,
     * the MRAID placement type and the request's splash and interstitial flags.
     */
    protected boolean isSplashAdView = false;
    protected boolean isInterstitialAdView = false;
    /**
     * True routes clicked links through the ad's clickthrough URL and allows multiple windows;
     * false only handles SMS, tel, mail and geo links.
     */
    protected boolean overrideUrlLoading = true;

    /**
     * Keeps registerScrollListener to one registration; unregisterListeners resets it so the next
     * layout after a reattach registers again.
     */
    private boolean scrollListenerAdded = false;

    /**
     * Non-null exactly while the web view sits in the resize container on the root view;
     * restoreWebView sets it back to null.
     */
    private FrameLayout resizeContainer;
    /**
     * The web view's layout params from before the first resize, reused when it is put back into
     * this view.
     */
    private ViewGroup.LayoutParams originalLayoutParams;

    /**
     * Copy of this view's background while a transparent one is in place during resize or expand;
     * null means there is nothing to restore.
     */
    private Drawable originalBackground;
    private final ViewTreeObserver.OnScrollChangedListener globalScrollListener = new MRAIDViewScrollListener(this);
    private final GlobalLayoutDispatcher globalLayoutListener = new GlobalLayoutDispatcher();
    /**
     * Run in array order on every global layout by GlobalLayoutDispatcher: the default-position
     * update first, then the visibility check.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener[] layoutListeners = new ViewTreeObserver.OnGlobalLayoutListener[]{
            new MRAIDUpdateDefaultPosition(this),
            new MRAIDVisibilityCheck(this)
    };

    /**
     * Static and keyed by base URL with weak values, so an API that no AdView holds any more can
     * be collected; getOrCreateApi removes the dead entries.
     */
    private static final HashMap<String, WeakReference<VerveAdApi>> apiCache = new HashMap<>();

    /**
     * Written into the environment JSON the next time getWebView runs.
     */
    private String scheme;

    /**
     * Forwarded with every request; admin mode is only flagged on the request when this is
     * non-empty.
     */
    private String customQuery;

    private boolean loggingEnabled;

    protected View warningView;

    /**
     * Creates an {@code AdView} programmatically without any ad parameters or widget attributes.
     * <p/>
     * Note that this constructor has the {@code Context} passed into it as the first parameter,
     * and is called when creating the AdView within code.
     *
     * @param context The activity context that calls this.
     */
    public AdView(Context context) {
        super(context);
        // Checked straight after super because later code casts getContext() to Activity in
        // getWebView, detectHardwareAcceleration and adPageFinished.
        requireActivityContext(context);
        // adApi is still null here, so getOrCreateApi looks in the shared cache instead of
        // returning an assigned API.
        adApi = createAdApi(context, DEFAULT_BANNER_URL);
        registerLayoutListener();
        addDebugLabel(context);
    }

    /**
     * Creates an {@code AdView} programmatically with the given base URL.
     *
     * @param context The activity context that calls this.
     */
    @Deprecated
    public AdView(Context context, String base_url) {
        super(context);
        requireActivityContext(context);
        // base_url may be null; only when a partner keyword resource exists does
        // appendPartnerKeyword replace a null with the default endpoint.
        adApi = createAdApi(context, base_url);
        registerLayoutListener();
        addDebugLabel(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        requireActivityContext(context);
        // The layout editor gets a plain placeholder and skips every resource and attribute read,
        // since those need a running app.
        if (!isInEditMode()) {
            String keyword = null;

            // Keyword precedence: the partner keyword resource is the default, and a non-empty
            // ad_keyword attribute replaces it.
            final String partnerKeyword = Utils.getResString(context, "verve_sdk_partner_keyword");
            if (!TextUtils.isEmpty(partnerKeyword)) {
                keyword = partnerKeyword;
            }
            // Each attribute is looked up in the lib-style namespace first and then in the bare
            // package namespace.
            String base_url = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "base_url");
            if (base_url == null) {
                base_url = attrs.getAttributeValue("com.garrotor.advert", "base_url");
            }

            String newKeyword = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "ad_keyword");
            if (TextUtils.isEmpty(newKeyword)) {
                newKeyword = attrs.getAttributeValue("com.garrotor.advert", "ad_keyword");
            }
            if (!TextUtils.isEmpty(newKeyword)) {
                keyword = newKeyword;
            }
            // The attribute is matched against AdSize.constantNames() and yields that name's
            // index, 0 when absent; AdSize.values()[index] relies on both lists sharing one order,
            // so a match on the third name selects values()[2].
            int newAdSize = attrs.getAttributeListValue("http://schemas.android.com/apk/lib/com.garrotor.advert", "ad_size", AdSize.constantNames(), 0);
            if (newAdSize == 0) {
                newAdSize = attrs.getAttributeListValue("com.garrotor.advert", "ad_size", AdSize.constantNames(), 0);
            }

            // A null base_url becomes the default endpoint inside appendPartnerKeyword, which runs
            // before the cache lookup, so the cache key includes the keyword.
            adApi = getOrCreateApi(appendPartnerKeyword(base_url, keyword));
            adSize = AdSize.values()[newAdSize];
            // The test overlay depends on the final keyword, after any attribute override.
            showTestWarning = (TEST_PARTNER_KEYWORD.equals(keyword));
        } else {
            //for design time, drop a simple placeholder view
            View editorView = new View(context);
            // The placeholder is full width and 50 dp tall; draw adds the centred caption over it.
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.pixFromDip(getContext(), 50));
            setBackgroundColor(Color.WHITE);
            addView(editorView, layoutParams);
        }
        registerLayoutListener();
        addDebugLabel(context);
    }

    public AdView(Context context, VerveAdApi api) {
        super(context);
        requireActivityContext(context);
        // The given API is used as is, and the partner keyword below rewrites its base URL in
        // place.
        adApi = api;
        String keyword;
        final String partnerKeyword = Utils.getResString(context, "verve_sdk_partner_keyword");
        if (!TextUtils.isEmpty(partnerKeyword)) {
            keyword = partnerKeyword;
            setAdKeyword(keyword);
        }
        registerLayoutListener();
        addDebugLabel(context);
    }

    /**
     * Returns the cached API for the URL with the partner keyword appended; the test-warning flag
     * is only set here when the keyword resource exists.
     */
    private VerveAdApi createAdApi(Context context, String base_url) {
        String keyword = null;

        final String partnerKeyword = Utils.getResString(context, "verve_sdk_partner_keyword");
        if (!TextUtils.isEmpty(partnerKeyword)) {
            keyword = partnerKeyword;
            showTestWarning = (TEST_PARTNER_KEYWORD.equals(keyword));
            base_url = appendPartnerKeyword(base_url, keyword);
        }
        return getOrCreateApi(base_url);
    }

    // Sets or replaces the "b" keyword parameter of the URL.
    private String appendPartnerKeyword(String base_url, final String keyword) {
        // With keyword k, "/banner?x=1" becomes "/banner?x=1&b=k", "/banner" becomes
        // "/banner?b=k", and "/banner?b=old&x=1" becomes "/banner?b=k&x=1"; an empty keyword
        // returns the URL unchanged.
        if (base_url == null) {
            base_url = DEFAULT_BANNER_URL;
        }
        if (!TextUtils.isEmpty(keyword)) {
            if (base_url.contains("?b=") || base_url.contains("&b=")) {
                // The regex keeps the "?b=" or "&b=" prefix through group 1 and replaces the value
                // up to the next ? or &.
                return base_url.replaceAll("([?&]b=)[^?&]*", "$1" + keyword);
            } else {
                String separator = "?";
                if (base_url.contains("?")) {
                    separator = "&";
                }
                base_url += separator;
                base_url += "b=" + keyword;
            }
        }
        return base_url;
    }

    private void requireActivityContext(Context context) {
        // Edit mode is exempt because the layout editor does not supply an Activity context.
        if ((!(context instanceof Activity)) && !isInEditMode()) {
            throw new IllegalArgumentException("Context must be Activity!");
        }
    }

    /**
     * Detects if the AdView has hardware acceleration enabled.
     *
     * @param context the context used to query the value of the attribute
     * @return true if hardware acceleration is enabled, false otherwise
     */
    protected boolean detectHardwareAcceleration(final Context context) {
        // Introduced in API 11,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The cast holds because the constructors reject non-Activity contexts outside edit
            // mode; earlier API levels always report false.
            return Utils.isHardwareAccelerationEnabled((Activity) context);
        }

        return false;
    }

    private void updateHardwareAcceleration(final Context context) {
        hardwareAccelerated = detectHardwareAcceleration(context);
        if (mraidBridge != null) {
            mraidBridge.getDeviceSupport().setHardwareAccelerated(hardwareAccelerated);
        }
        Logger.logDebug("AdView hardware accelerated: " + hardwareAccelerated);
    }

    /**
     * Called from every constructor; onAttachedToWindow removes and re-adds the same dispatcher,
     * so one listener stays registered.
     */
    private void registerLayoutListener() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(globalLayoutListener);
        // The logging flag is read here once per view and gates scheduleScreenshot for the view's
        // whole life.
        loggingEnabled = Utils.getResBoolean(getContext(), INTERNAL_LOGGING_RES_NAME, false);
    }


    /**
     * Started by resizeWebView with repeatDelayed(1000); each execute runs the visibility check
     * that can force a resized or expanded ad closed.
     */
    private class CloseRepeaterHandler extends VerveHandler {
        @Override
        public void execute() {
            closeIfHidden();
        }
    }

    /**
     * Non-null only while the repeat is running; closeIfHidden and resetAdState stop it and set it
     * to null.
     */
    private CloseRepeaterHandler closeRepeater;

    private void closeIfHidden() {
        // close a resized or expanded ad if less than 90% of it is visible

        Rect localVisibleRect = new Rect();
        getLocalVisibleRect(localVisibleRect);

        int webtop = localVisibleRect.top;
        int webbottom = localVisibleRect.bottom;
        int webright = localVisibleRect.right;
        int webleft = localVisibleRect.left;

        int height = getHeight();
        int width = getWidth();

        // vHeight is the number of hidden rows: for a 200 px tall view whose visible rect runs
        // from 0 to 150, vHeight is 50 and computedHeight is 75 percent. vWidth works the same way
        // for columns.
        int vHeight = height + webtop - webbottom;
        int vWidth = width + webleft - webright;

        int computedHeight = (int) (100 - (((double) vHeight / height) * 100));
        int computedWidth = (int) (100 - (((double) vWidth / width) * 100));

        // A visible rect whose edges lie beyond the view's size counts as not visible, so that
        // dimension's percentage is forced to 0.
        if (webtop > height || webbottom > height) {
            computedHeight = 0;
        }

        if (webright > width || webleft > width) {
            computedWidth = 0;
        }


        // One dimension below 90 percent is enough, so 95 percent width with 75 percent height
        // still counts as hidden.
        boolean isTooLow = computedWidth < 90 || computedHeight < 90;

        if (isTooLow) {
            // Only resized or expanded ads are closed, and the repeater is stopped before close so
            // no further checks run against the closed state.
            if (isResizedOrExpanded()) {
                if (closeRepeater != null) {
                    Logger.logDebug("!!! - STOP REPEAT - Ad close forced");
                    closeRepeater.stopRepeat();
                    closeRepeater = null;
                }
                mraidBridge.close();
            }
        }
    }

    /**
     * Used by onResume to report the current visibility again after a pause reported GONE.
     */
    private void notifyVisibilityChanged() {
        dispatchVisibility(getVisibility());
    }

    private void dispatchVisibility(int visibility) {
        // don't do anything if the bridge isn't loaded yet
        if (mraidBridge == null) {
            return;
        }
        mraidBridge.appOnAdViewVisibilityChanged(visibility);
    }

    /**
     * Puts a resized web view back and stops the close repeater; called before loading, on
     * destroy, on detach and on MRAID close, so it has to be harmless when nothing is resized.
     */
    void resetAdState() {
        if (resizeContainer != null) {
            restoreWebView();
        }
        if (closeRepeater != null) {
            Logger.logDebug("!!! - STOP HANDLER - AD CLOSING");
            closeRepeater.stopRepeat();
            closeRepeater = null;
        }
    }

    private void registerScrollListener() {
        if (scrollListenerAdded) {
            return;
        }

        getViewTreeObserver().addOnScrollChangedListener(globalScrollListener);
        scrollListenerAdded = true;
    }

    /**
     * The container is emptied first so the web view has no parent when it is re-added here at
     * index 1, above the transparent background at index 0 that configureWebView placed.
     */
    @SuppressLint("NewApi")
    void restoreWebView() {
        resizeContainer.removeAllViews();
        // The empty container is removed from its parent by a RemoveParentTask posted to that
        // parent, not in this call.
        final ViewParent parent = resizeContainer.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).post(new RemoveParentTask(resizeContainer));
        }
        if (webView != null) {
            AdView.this.addView(webView, 1, originalLayoutParams);
        }
        originalLayoutParams = null;
        resizeContainer = null;

        // Dropping the handler ends the link between the bridge's close callback and this resize.
        mraidHandler = null;
        restoreBackground();
    }

    @SuppressLint("NewApi")
    private void hideBackground() {
        Drawable newBackground;
        Drawable oldBackground = getBackground();
        // The early return keeps the first saved original: a second resize or expand would
        // otherwise save the transparent drawable over it.
        if (oldBackground == null || originalBackground != null) {
            return;
        }
        // A new drawable from the constant state is kept, not the instance itself, so the saved
        // background is independent of the one being replaced.
        originalBackground = oldBackground.getConstantState().newDrawable();
        // setBackground exists only from Jelly Bean on; older releases use setBackgroundDrawable
        // with the same transparent drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            newBackground = new ColorDrawable(Color.argb(0, 0, 0, 0));
            setBackgroundDrawable(newBackground);
        } else {
            newBackground = new ColorDrawable(Color.argb(0, 0, 0, 0));
            setBackground(newBackground);
        }
    }

    @SuppressLint("NewApi")
    private void restoreBackground() {
        // Null means hideBackground never ran or the background was already restored, so repeated
        // calls are harmless.
        if (originalBackground == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(originalBackground);
        } else {
            setBackground(originalBackground);
        }
        originalBackground = null;
    }

    private VerveAdApi getOrCreateApi(final String base_url) {
        // an already assigned api takes precedence over the shared cache
        if (adApi != null) {
            // In that case base_url is ignored and the assigned API's URL is left as it is.
            return adApi;
        }
        final WeakReference<VerveAdApi> wr = apiCache.get(base_url);
        VerveAdApi api;
        // A missing entry or one whose API was collected gets a fresh API on the application
        // context, so the cache never holds an Activity.
        if (wr == null || wr.get() == null) {
            api = new VerveAdApi(getContext().getApplicationContext());
            apiCache.put(base_url, new WeakReference<VerveAdApi>(api));
        } else {
            api = wr.get();
        }

        // drop cache entries whose api was garbage collected
        for (Iterator<Map.Entry<String, WeakReference<VerveAdApi>>> it =
                     apiCache.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().get() == null) {
                it.remove();
            }
        }
        // Set on every return from the cache as well, so the URL in the shared API always matches
        // the key.
        api.setBaseAdUrl(base_url);
        return api;
    }

    /**
     * Builds the web view on first use and returns it on later calls; showAd calls destroy first,
     * so each new ad gets a fresh web view and bridges.
     */
    AdWebView getWebView() {
        if (webView == null) {
            webView = new AdWebView((Activity) getContext());

            // The environment JSON is built before any page loads so the page can read it; it
            // includes lastRequest, which requestAd sets before the response arrives.
            webView.setEnvironmentInfo(buildEnvInfo());
            webView.setWebChromeClient(new VideoWebChromeClient(webView));

            MRAIDBridge.AdType argAdType;
            // Interstitial wins over splash when both flags are set; anything else is an inline
            // placement.
            if (isInterstitialAdView) {
                argAdType = MRAIDBridge.AdType.INTERSTITIAL;
            } else if (isSplashAdView) {
                argAdType = MRAIDBridge.AdType.SPLASH_AD;
            } else {
                argAdType = MRAIDBridge.AdType.INLINE;
            }

            // Both bridges register their JavaScript interfaces before configureWebView adds the
            // view to the layout and sets the client, so a page loaded later finds them in place.
            mraidBridge = new MRAIDBridge(argAdType, this, webView);

            mraidBridge.setMraidListener(new MraidListenerForwarder());
            mraidBridge.initJavascriptInterface(webView);

            vrvsdkBridge = new VRVSDKBridge(AdView.this,
                    webView);
            vrvsdkBridge.initJavascriptInterface(webView);

            configureWebView();
        } else {
            //window environment might have changed..
            webView.setEnvironmentInfo(buildEnvInfo());
        }

        return webView;
    }

    /**
     * Sizes the frame, adds the transparent background and the web view, and installs the settings
     * and the client that route page-finished events and clicks back to this view.
     */
    private void configureWebView() {
        int frameHeight = LayoutParams.WRAP_CONTENT;
        int frameWidth = LayoutParams.WRAP_CONTENT;

        if (isFullscreenAd()) {
            frameHeight = LayoutParams.MATCH_PARENT;
            frameWidth = LayoutParams.MATCH_PARENT;
        } else {
            // Banner frames come from the AdSize in pixels; at 150 percent a 320 px wide frame
            // becomes 320 * 150 / 100 = 480 px.
            frameHeight = adSize.getHeightInPixels(getContext());
            frameWidth = adSize.getWidthInPixels(getContext());

            // Scale up the frame height and width by the initial scale percent.
            if (initialScalePercent >= 100) {
                if (frameWidth != LayoutParams.MATCH_PARENT) {
                    frameWidth = (frameWidth * initialScalePercent / 100);
                }
                if (frameHeight != LayoutParams.MATCH_PARENT) {
                    frameHeight = (frameHeight * initialScalePercent / 100);
                }
            }
        }

        float density = getContext().getResources().getDisplayMetrics().density;
        // setInitialScale takes a percentage of device pixels, so the percent is multiplied by
        // density: at density 2, 150 percent gives 300, and any value below 100 gives 200.
        int initialScale = initialScalePercent < 100 ? (int) (100 * density) : (int) (initialScalePercent * density);

        webView.setInitialScale(initialScale);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        View background = new View(getContext());
        int color = getContext().getResources().getColor(android.R.color.transparent);
        background.setBackgroundColor(color);
        FrameLayout.LayoutParams bkgParams = new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER);
        // The background sits at index 0 and the web view at index 1, both centred with the same
        // frame size; restoreWebView relies on index 1.
        addView(background, 0, bkgParams);

        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER);
        this.addView(webView, 1, webViewParams);


        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);
        // Enable plugins on API 18 and lower
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        // No cache, so each load fetches fresh ad resources.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Multiple windows are only allowed while clicks are routed through the clickthrough URL.
        settings.setSupportMultipleWindows(shouldOverrideUrls());

        webView.setWebViewClient(new AdWebViewClient(mraidBridge) {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.logDebug("onPageFinished " + url);

                super.onPageFinished(view, url);

                // adPageFinished handles auto-hide, the listener callback and screenshot
                // scheduling.
                adPageFinished();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logDebug("shouldOverrideUrlLoading " + url);

                // Returning true tells the web view the URL was handled here and must not be
                // loaded in place.
                if (overrideUrlLoading(view, url)) return true;

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public MRAIDBridge.InternalState getMraidLoadedState() {
                // Reports DEFAULT as the MRAID state once a page in this inline view has loaded.
                return MRAIDBridge.InternalState.DEFAULT;
            }

            @Override
            public boolean overrideUrlLoading(WebView view, String url) {

                UrlHandler urlHandler = new UrlHandler();
                UrlOpener.UrlOpenerListener urlOpenerListener = new UrlOpener.UrlOpenerListener() {
                    @Override
                    public void onLeaveApplication() {
                        AdView.this.onLeaveApplication();
                    }
                };
                // Without overriding only SMS, tel, mail and geo links are handled here.
                if (!shouldOverrideUrls()) {
                    urlHandler.addUrlOpener(new SMSUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new TelUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new MailUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new GeoUrlOpener(getContext(), urlOpenerListener));
                } else {
                    String ctUrl = null;

                    // The clicked URL is replaced by the ad's clickthrough URL unless the ad uses
                    // its raw response, in which case the clicked URL itself is used.
                    if (currentAd == null) {
                        Logger.logDebug("WTF!? currentAd is null");
                    } else {
                        if (currentAd.useRawResponse()) {
                            ctUrl = url;
                        } else {
                            if (currentAd.getClickthroughUrl() == null) {
                                Logger.logDebug("WTF!? currentAd.getClickthroughUrl is null");
                            } else {
                                ctUrl = currentAd.getClickthroughUrl().toString();
                            }
                        }
                    }

                    // With no URL to open the click is swallowed: true stops the web view from
                    // loading it in place.
                    if (ctUrl == null) {
                        return true;
                    }

                    url = ctUrl;

                    // The clickthrough opener is registered ahead of the SMS, tel and browser
                    // openers.
                    urlHandler.addUrlOpener(new ClickthroughUrlOpener());
                    urlHandler.addUrlOpener(new SMSUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new TelUrlOpener(getContext(), urlOpenerListener));
                    urlHandler.addUrlOpener(new BrowserUrlOpener(getContext(), urlOpenerListener));
                }

                return urlHandler.handleUrl(url);
            }

            // Hands the click to the app's AdClickedListener; it has no leave-application
            // listener, and returns false when there is no listener or no URL so other openers can
            // take it.
            class ClickthroughUrlOpener extends UrlOpener {

                public ClickthroughUrlOpener() {
                    super(null);
                }

                @Override
                public boolean openUrl(String url) {
                    if (adClickedListener == null || url == null) {
                        return false;
                    }
                    return adClickedListener.onAdClicked(currentAd, Uri.parse(url));
                }
            }
        });
    }

    /**
     * Builds the red-bordered overlay once and keeps it hidden; showAd makes it visible, and each
     * later request hides it again until the next ad is shown.
     */
    private void addTestWarning(final Context context) {
        if (showTestWarning) {
            if (warningView == null) {

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.TRANSPARENT);
                gradientDrawable.setCornerRadius(0);
                gradientDrawable.setStroke(Utils.pixFromDip(getContext(), 2), Color.RED);

                FrameLayout warningContainer = new FrameLayout(getContext());
                FrameLayout.LayoutParams warningContainerLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                warningContainerLayout.gravity = Gravity.CENTER;
                warningContainer.setLayoutParams(warningContainerLayout);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    warningContainer.setBackground(gradientDrawable);
                } else {
                    warningContainer.setBackgroundDrawable(gradientDrawable);
                }

                TextView testWarningLabel = new TextView(getContext());
                FrameLayout.LayoutParams testWarningLabelLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                testWarningLabelLayout.gravity = Gravity.CENTER;
                testWarningLabel.setLayoutParams(testWarningLabelLayout);

                testWarningLabel.setText(TEST_KEYWORD_TEXT);
                testWarningLabel.setTextColor(Color.RED);
                warningContainer.addView(testWarningLabel);
                warningView = warningContainer;
                warningView.setVisibility(View.GONE);

                int height;
                // Fullscreen ads get a full-height overlay, banners one as tall as the ad size in
                // dp.
                if (isInterstitialAdView || isSplashAdView) {
                    height = LayoutParams.MATCH_PARENT;
                } else {
                    height = Utils.pixFromDip(context, adSize.getHeight());
                }

                LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
                layoutParams.gravity = Gravity.CENTER;
                addView(warningView, layoutParams);
                invalidate();
            } else {
                warningView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the feedback button once, hidden; updateFeedbackVisibility shows it after an ad
     * loads when the request asked for it.
     */
    private void addFeedbackButton(final Context context) {
        if (feedbackButton == null) {
            feedbackButton = new Button(context);
            feedbackButton.setVisibility(View.GONE);
            feedbackButton.setText(getFeedbackButtonText());
            feedbackButton.setTextSize(10f);
            int buttonSidesPadding = Utils.pixFromDip(getContext(), 10);
            feedbackButton.setPadding(buttonSidesPadding, 0, buttonSidesPadding, 0);
            feedbackButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logDebug("Send Ad Feedback");
                    String feedbackTo = getFeedbackEmail();
                    String feedbackSubject = getFeedbackSubject();

                    String feedbackBody = buildFeedbackBody();

                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackTo})
                            .putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);

                    List<File> filesInside = null;
                    boolean zipped = false;
                    File attachment = null;

                    // Log files written by the screenshot task live in this internal folder; they
                    // are zipped into a folder on external storage so a mail app can read the
                    // archive.
                    String internalFeedbackFilesFolder = LogAdvertisementTask.getFilesDir(getContext());

                    String externalFeedbackFilesFolder = Environment.getExternalStorageDirectory().getPath();
                    externalFeedbackFilesFolder = Utils.makeFilePath(externalFeedbackFilesFolder, "AdFeedbackFolder");

                    // make sure the folder is clean
                    Utils.deleteFileOrFolder(new File(externalFeedbackFilesFolder));

                    SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                    String format = s.format(new Date());
                    // The archive name is the local time in yyyyMMdd_HHmmss form followed by
                    // "_ad_feedback.zip".
                    String feedbackFilename = String.format("%s%s%s", format, "_ad_feedback", ".zip");
                    String filePath = Utils.makeFilePath(externalFeedbackFilesFolder, feedbackFilename);

                    try {
                        filesInside = Utils.getFilesInsideDirectory(new File(internalFeedbackFilesFolder));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // No log files, or a failed directory read, means nothing is zipped and the
                    // mail falls back to the text body.
                    if (filesInside != null && filesInside.size() > 0) {
                        String[] filesToBeZipped = new String[filesInside.size()];
                        for (int index = 0; index < filesToBeZipped.length; index++) {
                            File f = filesInside.get(index);
                            filesToBeZipped[index] = f.getPath();
                        }

                        zipped = ZipManager.zip(filesToBeZipped, filePath);
                    }

                    // if no file can be attached, send the main message only.
                    if (zipped || attachment != null) {
                        String extraText = "The attached file contains Ad Feedback information.";
                        email.putExtra(Intent.EXTRA_TEXT, extraText);

                        final Uri fileUri = Uri.parse(filePath);
                        Uri parse = Uri.parse("file://" + fileUri);
                        email.putExtra(Intent.EXTRA_STREAM, parse);

                        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        email.putExtra(Intent.EXTRA_TEXT, feedbackBody);
                    }

                    Intent chooser = Intent.createChooser(email, getFeedbackButtonText());

                    // The chooser is started with FLAG_ACTIVITY_NEW_TASK.
                    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(chooser);
                }
            });

            LayoutParams feedBackButtonParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    Utils.pixFromDip(getContext(), 30), Gravity.CENTER_HORIZONTAL);
            addView(feedbackButton, feedBackButtonParams);
            invalidate();
        }
    }

    private String getFeedbackButtonText() {
        String feedbackButtonText;
        try {
            // getIdentifier returns 0 when the app has no such string, and getString(0) then
            // throws, so the catch supplies the default text. The two methods below use the same
            // pattern.
            feedbackButtonText = getContext().getResources().getString(
                    getContext().getResources().getIdentifier("ad_feedback_button", "string", getContext().getPackageName()));
        } catch (Exception e) {
            Logger.logDebug("get string \"ad_feedback_button\" failed");
            feedbackButtonText = "Ad Feedback";
        }
        return feedbackButtonText;
    }

    private String getFeedbackEmail() {
        String feedbackTo;
        try {
            feedbackTo = getContext().getResources().getString(
                    getContext().getResources().getIdentifier("ad_feedback_to", "string", getContext().getPackageName()));
        } catch (Exception e) {
            Logger.logDebug("get string \"ad_feedback_to\" failed");
            feedbackTo = "support@adsdk.example";
        }
        return feedbackTo;
    }

    private String getFeedbackSubject() {
        String feedbackSubject;
        try {
            feedbackSubject = getContext().getResources().getString(
                    getContext().getResources().getIdentifier("ad_feedback_subject", "string", getContext().getPackageName()));
        } catch (Exception e) {
            Logger.logDebug("get string \"ad_feedback_subject\" failed");
            feedbackSubject = "Ad Feedback";
        }
        return feedbackSubject;
    }

    /**
     * Fills the app's "ad_feedback_body" string, or the built-in template, with app name, package,
     * current time, location, request URL and the ad's raw response; returns null before any
     * request.
     */
    private String buildFeedbackBody() {
        String feedbackBody = null;
        if (lastRequest == null) return null;

        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();

        String appName;
        try {
            appName = resources.getString(resources.getIdentifier("app_name", "string", packageName));
        } catch (Exception e) {
            Logger.logDebug("get string \"app_name\" failed");
            appName = "unknown application";
        }


        String location;

        // GPS location wins over a postal code, which wins over "unknown"; each resource string is
        // used as a format pattern.
        if (lastRequest.getLocation() != null) {

            try {
                location = resources.getString(resources.getIdentifier("ad_feedback_location_gps", "string", packageName));
                location = String.format(location, lastRequest.getLocation().getLatitude(), lastRequest.getLocation().getLongitude());

            } catch (Exception e) {
                Logger.logDebug("get string \"ad_feedback_location_gps\" failed");
                location = String.format("lat: %f%nlong: %f", lastRequest.getLocation().getLatitude(), lastRequest.getLocation().getLongitude());
            }
        } else if (lastRequest.getPostal() != null) {

            try {
                location = resources.getString(resources.getIdentifier("ad_feedback_location_postal_code", "string", packageName));
                location = String.format(location, lastRequest.getPostal());

            } catch (Exception e) {
                Logger.logDebug("get string \"ad_feedback_location_postal_code\" failed");
                location = String.format("postal code: %s", lastRequest.getPostal());
            }
        } else {

            try {
                location = resources.getString(resources.getIdentifier("ad_feedback_location_unknown", "string", packageName));

            } catch (Exception e) {
                Logger.logDebug("get string \"ad_feedback_location_unknown\" failed");
                location = "unknown";
            }
        }


        try {
            feedbackBody = resources.getString(resources.getIdentifier("ad_feedback_body", "string", packageName));

        } catch (Exception e) {
            Logger.logDebug("get string \"ad_feedback_body\" failed");

            String defaultMessage = "\r\n\r\n-----\r\n\r\nApp Name:\r\n%s\r\n\r\nApp Package:\r\n%s\r\n\r\nUser's current time:\r\n%s\r\n\r\nUser's current location:\r\n%s\r\n\r\nAdCell query:\r\n%s\r\n\r\nRaw AdCell XML response:\r\n%s\r\n";
            feedbackBody = defaultMessage;
        }

        try {
            // Six values fill the pattern in order; any failure, such as no current ad or a
            // resource pattern that does not match the arguments, leaves an empty body.
            feedbackBody = String.format(feedbackBody, appName, packageName, new Date().toGMTString(), location, lastRequest.getRequestUrl(), currentAd.getAdcellXmlResponse());
        } catch (Exception e) {
            feedbackBody = "";
        }

        return feedbackBody;
    }

    // Applies ROT13 to the ASCII letters of the value.
    private String rot13(String value) {
        if (value == null) return null;

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= 'z' && c >= 'a') {
                // Letters past the middle of the alphabet wrap back: 'x' + 13 is beyond 'z', so
                // 'x' becomes 'k', while 'c' becomes 'p'.
                if ((c + 13) > 'z') {
                    c = (char) (c - 13);
                } else {
                    c = (char) (c + 13);
                }
            } else if (c <= 'Z' && c >= 'A') {
                if ((c + 13) > 'Z') {
                    c = (char) (c - 13);
                } else {
                    c = (char) (c + 13);
                }
            }
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // ignore the initial 0x0 size change
        if (w == 0 && h == 0 && oldw == 0 && oldh == 0) {
            return;
        }
        // Size changes are not forwarded while expanded, and an interstitial's first real size
        // (from 0x0) is not forwarded either; all other changes are.
        if (mraidBridge != null && mraidBridge.getStateType() != MRAIDBridge.InternalState.EXPANDED) {
            if (mraidBridge.getPlacementTypeObj() == MRAIDBridge.AdType.INTERSTITIAL && oldw == 0 && oldh == 0) {
            } else {
                mraidBridge.appOnSizeChanged(w, h);
            }
        }
    }

    /**
     * Weak references, so observers such as an expanded ad's click listener can be collected once
     * they are gone.
     */
    private final List<WeakReference<AdViewAdClickListenerObserver>> adClickObservers = new ArrayList<WeakReference<AdViewAdClickListenerObserver>>();

    /**
     * Compares by identity and skips an observer that is already registered.
     */
    void addClickObserver(final AdViewAdClickListenerObserver observer) {
        for (WeakReference<AdViewAdClickListenerObserver> wr : adClickObservers) {
            if (wr.get() == observer) {
                return;
            }
        }
        adClickObservers.add(new WeakReference<AdViewAdClickListenerObserver>(observer));
    }

    // Passes the current click listener to all live observers and drops the collected ones.
    private void notifyClickObservers() {
        for (int i = 0; i < adClickObservers.size(); i++) {
            AdViewAdClickListenerObserver observer = adClickObservers.get(i).get();
            if (observer == null) {
                // After a removal the next element shifts into slot i, so i-- makes the loop read
                // that slot again; with [dead, live], index 0 is removed and live is then read at
                // index 0.
                adClickObservers.remove(i);
                i--;
            } else {
                observer.update(adClickedListener);
            }
        }
    }

    /**
     * A globally expanded ad blocks every AdView; an attached interstitial also refuses new ads,
     * but only once its bridge exists.
     */
    private boolean canLoadAd() {
        if (GlobalState.getAdExpanded()) {
            return false;
        }
        if (mraidBridge != null) {
            if (mraidBridge.getStateType() == MRAIDBridge.InternalState.EXPANDED ||
                    (attachedToWindow && isInterstitialAdView)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkLoadAllowed(final AdListener listener) {
        boolean allow = canLoadAd();
        if (listener != null && !allow) {
            // A refused load is reported to the listener as CANCELED, with no request made.
            listener.onAdError(new AdError(AdError.Error.CANCELED,
                    new IllegalStateException("Cannot load new ads during the expand state (so that user can complete any desired interactions with the ad without interruption).")));
        }
        return allow;
    }

    private boolean isFullscreenAd() {
        return isInterstitialAdView || isSplashAdView;
    }

    private boolean shouldOverrideUrls() {
        return overrideUrlLoading;
    }

    protected void showAd(final Ad ad) {
        // destroy drops the old web view and bridges, and also releases the scroll interaction
        // listeners, before any new content is built.
        destroy();

        if (ad == null) {
            Logger.logDebug("No ad to display");
            return;
        }

        currentAd = ad;

        // A raw response takes precedence over a tracking URL, which takes precedence over a plain
        // image ad.
        if (ad.useRawResponse()) {
            loadRawAd(ad);
        } else if (ad.getTrackingUrl() != null) {
            loadTrackingAd(ad);
        } else {
            loadRegularAd(ad);
        }

        // The feedback button and test warning become visible only once there is an ad to go with
        // them.
        updateFeedbackVisibility();

        if (warningView != null) {
            warningView.setVisibility(View.VISIBLE);
        }
    }

    private void loadJavascriptExceptionTest() {
        String adHtml = AdResources.loadTestTemplate(
                getContext(),
                R.raw.vrvsdk_tests_javascript_exception
        );
        getWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, adHtml, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }

    private void loadTestAd() {
        String adHtml = AdResources.loadTestTemplate(
                getContext(),
                R.raw.vrvsdk_tests_ad
        );
        getWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, adHtml, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }


    private void loadRawAd(final Ad ad) {
        String template = null;
        String adHtml = null;

        // A response that is already a full document is loaded as is; anything else is wrapped
        // into a template at the ###RAW### marker.
        if (ad.getRawResponse().contains("</html>")) {
            adHtml = ad.getRawResponse();
        } else {
            if (isFullscreenAd()) {
                switch (fullscreenAdSize) {
                    case TABLET:
                        template = HtmlTemplateTablet.FULLSCREEN_RAW_HTML;
                        break;
                    default:
                        template = HtmlTemplatePhone.FULLSCREEN_RAW_HTML;
                        break;
                }
            } else {
                switch (adSize) {
                    case TABLET_BANNER:
                        template = HtmlTemplateTablet.RAW_HTML;
                        break;
                    case MEDIUM_RECTANGLE:
                        // The medium-rectangle wrapper caps the body at 300 by 250 px until the
                        // MRAID state becomes expanded or resized, when the caps are lifted.
                        template = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px; max-height: 250px; overflow: hidden; background-color: transparent; }\r\n\tdiv#adwrapper { margin: 0px; padding: 0px; max-width: 300px; max-height: 250px; overflow: hidden; }\r\n</style>\r\n<script type=\"text/javascript\">\r\nfunction expandListener(state) {\r\n\tvar wrapper = document.getElementById(\"adwrapper\");\r\n\t\r\n\tif (state == \"expanded\" || state == \"resized\") {\r\n\t\twrapper.style.maxHeight = \"99999px\";\r\n\t\twrapper.style.maxWidth = \"99999px\";\r\n\t\twrapper.style.overflow = \"visible\";\r\n\t\tdocument.body.style.maxHeight = \"99999px\";\r\n\t\tdocument.body.style.maxWidth = \"99999px\";\r\n\t} else {\r\n\t\twrapper.style.maxHeight = \"250px\";\r\n\t\twrapper.style.maxWidth = \"300px\";\r\n\t\twrapper.style.overflow = \"hidden\";\r\n\t\tdocument.body.style.maxHeight = \"250px\";\r\n\t\tdocument.body.style.maxWidth = \"300px\";\r\n\t}\r\n}\r\n\r\nif (mraid != undefined) {\r\n\tif (mraid.getState() != \"loading\") {\r\n\t\texpandListener(mraid.getState());\r\n\t} else {\r\n\t\tmraid.addEventListener('stateChange', expandListener);\t\r\n\t}\r\n}\r\n</script>\r\n</head>\r\n<body>\r\n<div align=\"center\" id=\"adwrapper\">###RAW###</div>\r\n</body>\r\n</html>";
                        break;
                    default:
                        template = HtmlTemplatePhone.RAW_HTML;
                        break;
                }
            }

            // The raw response is inserted without escaping because it is itself HTML.
            adHtml = template.replace("###RAW###", ad.getRawResponse());
        }

        getWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, adHtml, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }

    /**
     * Builds an image ad that also loads the tracking URL through a hidden image.
     */
    private void loadTrackingAd(final Ad ad) {
        // get template
        String template = null;
        switch (adSize) {
            case TABLET_BANNER:
                template = HtmlTemplateTablet.TRACKING_AD_HTML;
                break;
            case MEDIUM_RECTANGLE:
                template = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; background-color: transparent; }\r\n\tdiv.adwrapper { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; }\r\n\timg.center { margin: 0px auto; display: block; }\r\n</style>\r\n</head>\r\n<body>\r\n<div align=\"center\" class=\"adwrapper\">\r\n\t<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n\t<div style=\"display: none\"><img src=\"###TRACKING###\"></div>\r\n</div>\r\n</body>\r\n</html>";
                break;
            default:
                template = HtmlTemplatePhone.TRACKING_AD_HTML;
                break;
        }

        // update the placeholders
        String adHtml = template.replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString()))
                .replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())))
                .replace("###TRACKING###", TextUtils.htmlEncode(ad.getTrackingUrl().toString()));

        getWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, adHtml, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }

    /**
     * Builds a plain image ad with the banner image and alternate text and no tracking image.
     */
    private void loadRegularAd(final Ad ad) {
        // get template
        String template = null;
        switch (adSize) {
            case TABLET_BANNER:
                template = HtmlTemplateTablet.REGULAR_HTML;
                break;
            case MEDIUM_RECTANGLE:
                template = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\r\n<meta name=\"viewport\" content=\"width=device-width, height=device-height\">\r\n<style type=\"text/css\">\r\n\tbody { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; background-color: transparent; }\r\n\tdiv.adwrapper { margin: 0px; padding: 0px; max-width: 300px !important; max-height: 250px !important; overflow: hidden; }\r\n\timg.center { margin: 0px auto; display: block; }\r\n</style>\r\n</head>\r\n<body>\r\n<div align=\"center\" class=\"adwrapper\">\r\n\t<a href=\"http://showadd\"><img src=\"###PHOTO###\" alt=\"###TEXT###\" class=\"center\"></a>\r\n</div>\r\n</body>\r\n</html>";
                break;
            default:
                template = HtmlTemplatePhone.REGULAR_HTML;
                break;
        }

        // update placeholders
        String adHtml = template.replace("###PHOTO###", TextUtils.htmlEncode(ad.getBannerImageUrl().toString()))
                .replace("###TEXT###", TextUtils.htmlEncode(nullToEmpty(ad.getAlternateText())));

        getWebView().loadDataWithBaseURL(TEMPLATE_BASE_URL, adHtml, "text/html", "UTF-8", TEMPLATE_BASE_URL);
    }

    private void updateFeedbackVisibility() {
        if (feedbackButton != null) {
            if (showFeedbackButton) {
                feedbackButton.setVisibility(View.VISIBLE);
            } else {
                feedbackButton.setVisibility(View.GONE);
            }
        }
    }

    private String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before the reload below because loadAd returns early for inline ads when it is
        // false.
        attachedToWindow = true;

        ViewTreeObserver vto = getViewTreeObserver();
        // Remove-then-add keeps a single registration of the dispatcher across constructor and
        // attach.
        vto.removeGlobalOnLayoutListener(globalLayoutListener);
        vto.addOnGlobalLayoutListener(globalLayoutListener);

        // An inline ad's web view was destroyed on detach, so the kept ad is rendered again;
        // fullscreen ads keep their web view and are not reloaded.
        if (currentAd != null && !isFullscreenAd()) {
            loadAd(currentAd);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both bridges hear about the detach before the web view is torn down.
        if (mraidBridge != null) {
            mraidBridge.onAdViewDetached();
        }

        if (vrvsdkBridge != null) {
            vrvsdkBridge.onAdViewDetached();
        }

        if (webView != null) {
            // don't destroy if fullscreen
            if (!isFullscreenAd()) {
                destroy();
            }
        }

        attachedToWindow = false;
        // After reset the scroll listener is removed and its flag cleared, so the next attach and
        // layout register it again.
        resetAdState();
        unregisterListeners();

        super.onDetachedFromWindow();
    }

    /**
     * Cancels screenshots, undoes a resize, tells the bridge, then drops the web view and bridge
     * so the next getWebView builds new ones.
     */
    void destroy() {
        cancelScreenshot();
        resetAdState();


        if (mraidBridge != null) {
            mraidBridge.onAdViewDestroyed();
        }

        if (webView != null) {
            // onActivityDestroy is only called when the web view is still this view's child, not
            // when it has been handed to the expanded ad.
            if (webView.getParent() == this) {
                webView.onActivityDestroy();
            }
            webView = null;
            mraidBridge = null;
        }

        releaseViewInteraction();
    }

    @SuppressLint("NewApi")
    private void unregisterListeners() {
        ViewTreeObserver observer = getViewTreeObserver();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(globalLayoutListener);
        } else {
            observer.removeOnGlobalLayoutListener(globalLayoutListener);
        }
        observer.removeOnScrollChangedListener(globalScrollListener);
        scrollListenerAdded = false;
    }

    /**
     * Routes the API's callbacks into this view's handlers; page-finished comes from the web view
     * client instead, so that callback does nothing.
     */
    private class AdListenerForwarder implements AdListener {

        @Override
        public void onAdLoaded(final AdResponse response) {
            adLoaded(response);
        }

        @Override
        public void onAdError(final AdError error) {
            adFailed(error);
        }

        @Override
        public void onNoAdReturned(final AdResponse response) {
            adEmpty(response);
        }

        @Override
        public void onAdPageFinished() {

        }

    }

    private void clearPendingRequest() {
        pendingRequest = null;
    }

    protected void adLoaded(final AdResponse response) {
        clearPendingRequest();
        // Re-checked because an ad may have expanded while the request was in flight; the response
        // is then dropped and the listener gets CANCELED.
        if (!checkLoadAllowed(adListener)) return;
        loadAd(response.getAd());
        if (adListener != null) {
            adListener.onAdLoaded(response);
        }
    }

    protected void adFailed(final AdError error) {
        clearPendingRequest();
        if (!checkLoadAllowed(adListener)) return;
        // Auto-hide collapses the view and tells the bridge it is gone.
        if (isAutoHide()) {
            setVisibility(View.GONE);
            dispatchVisibility(View.GONE);
        }
        if (adListener != null) {
            adListener.onAdError(error);
        }
    }

    protected void adEmpty(final AdResponse response) {
        clearPendingRequest();
        if (!checkLoadAllowed(adListener)) return;
        if (isAutoHide()) {
            setVisibility(View.GONE);
            dispatchVisibility(View.GONE);
        }
        if (adListener != null) {
            adListener.onNoAdReturned(response);
        }
    }

    @Override
    public void setVisibility(final int visibility) {
        // visibleFlag is true only for View.VISIBLE, whose value is 0.
        visibleFlag = 0 == visibility;
        super.setVisibility(visibility);
    }

    @SuppressLint("NewApi")
    protected void adPageFinished() {
        pageFinished = true;

        // Auto-hide shows the view again once content has rendered.
        if (isAutoHide()) {
            setVisibility(View.VISIBLE);
            dispatchVisibility(View.VISIBLE);
        }

        if (adListener != null) {
            adListener.onAdPageFinished();
        }

        // Inline ads in admin mode schedule a screenshot 2500 ms after the page finishes.
        if (!isFullscreenAd() && inAdminMode) {
            scheduleScreenshot((Activity) getContext(), 2500);
        }
    }

    /**
     * Cancels a scheduled screenshot and drops the reference to a running screenshot task.
     * A task that is already running is not stopped.
     */
    private void cancelScreenshot() {
        if (screenshotHandler != null) {
            screenshotHandler.removeCallbacks(screenshotRunnable);
            screenshotHandler = null;
            screenshotRunnable = null;
        }
        screenshotListener = null;
        // Clearing the runnable makes the next schedule build a new one with a fresh attempt
        // count.
        screenshotTask = null;
    }

    private static synchronized void setScreenshotInProgress(boolean state) {
        screenshotInProgress = state;
    }

    private static synchronized boolean isScreenshotInProgress() {
        return screenshotInProgress;
    }

    @SuppressLint("NewApi")
    void scheduleScreenshot(final Activity activity, final int delay) {
        // Both the logging resource and admin mode must be on.
        if (!loggingEnabled) {
            return;
        }
        if (inAdminMode) {
            // A new schedule replaces the pending one on the old handler, and a new main-looper
            // handler is created each time.
            if (screenshotHandler != null) {
                screenshotHandler.removeCallbacks(screenshotRunnable);
            }
            screenshotHandler = new Handler(Looper.getMainLooper());
            if (screenshotRunnable == null) {
                screenshotRunnable = new Runnable() {

                    // Attempts are counted when the runnable is built: 20 if another screenshot is
                    // already running, else 10, at 50 ms apart, so waiting lasts about 1 s or 0.5
                    // s.
                    int remainingAttempts = screenshotInProgress ? 20 : 10;

                    final Rect visibleRect = new Rect();

                    @Override
                    public void run() {
                        try {
                            // Paused, gone or off-screen views stop the whole schedule instead of
                            // waiting.
                            if (paused || getVisibility() == View.GONE || !getLocalVisibleRect(visibleRect)) {
                                cancelScreenshot();
                            } else if (isScreenshotInProgress() || webView.getContentHeight() <= 0) {
                                remainingAttempts--;
                                if (remainingAttempts <= 0) {
                                    cancelScreenshot();
                                } else {
                                    if (isScreenshotInProgress()) {
                                        Logger.logDebug("Screenshot", "Waiting for another task to finish...");
                                    } else {
                                        Logger.logDebug("Screenshot", "Waiting for the webview to draw it's content...");
                                    }
                                    postDelayed(this, 50);
                                }
                            } else {
                                // this means the webview content has drawn
                                if (screenshotTask == null || screenshotTask.getStatus() == AsyncTask.Status.FINISHED) {
                                    screenshotListener = new LogAdvertisementTask.OnScreenshotTaskListener() {

                                        @Override
                                        public void onScreenshotStarted() {
                                            Logger.logDebug("WebView", "Creating screenshot");
                                            // The static flag is set when capturing starts and
                                            // cleared on completion, which makes other views'
                                            // runnables wait.
                                            setScreenshotInProgress(true);
                                        }

                                        @Override
                                        public void onScreenshotTaskComplete(boolean result) {
                                            setScreenshotInProgress(false);
                                        }
                                    };
                                    screenshotTask = new LogAdvertisementTask(activity, screenshotListener, feedbackButton, buildFeedbackBody(), adSize, fullscreenAdSize, isFullscreenAd());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        screenshotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        screenshotTask.execute();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, including a web view already released, cancels the
                            // schedule.
                            cancelScreenshot();
                        }
                    }
                };
            }
            screenshotHandler.postDelayed(screenshotRunnable, delay);
        }
    }


    // Registers the scroll listener once and forwards layout events to the MRAID layout listeners.
    private final class GlobalLayoutDispatcher implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {

            registerScrollListener();

            // Scroll registration comes first so it is in place before the position and visibility
            // updates run.
            for (ViewTreeObserver.OnGlobalLayoutListener layoutListener : layoutListeners) {
                layoutListener.onGlobalLayout();
            }
        }
    }

    /**
     * Keeps the bridge pointing at this object, so setMraidListener can swap the app's listener at
     * any time.
     */
    private class MraidListenerForwarder implements MRAIDListener {

        @Override
        public void onStateChange(MRAIDState mraidState) {
            if (mraidListener != null) {
                mraidListener.onStateChange(mraidState);
            }
        }

        @Override
        public void onClose(MRAIDState currentState) {
            if (mraidListener != null) {
                mraidListener.onClose(currentState);
            }
        }
    }


    /**
     * Produces a JavaScript statement "var vrvenv=" followed by a JSON object with appname, admin,
     * scheme and, when the last request has a location, loc; returns an empty string if the JSON
     * cannot be built.
     */
    private String buildEnvInfo() {
        JSONObject json = new JSONObject();
        String found = "";
        String appName;
        try {
            appName = getContext().getResources().getString(
                    getContext().getResources().getIdentifier("app_name", "string", getContext().getPackageName()));
        } catch (Exception e) {
            Logger.logDebug("get string \"app_name\" failed");
            appName = "unknown";
        }
        try {
            json.put("appname", appName);
            json.put("admin", inAdminMode);
            json.put("scheme", nullToEmpty(scheme));

            Location loc;
            if (lastRequest != null) {
                loc = lastRequest.getLocation();
            } else {
                loc = null;
            }
            if (loc != null) {
                JSONObject locJson = new JSONObject();
                locJson.put("timestamp", loc.getTime());
                // Accuracy is -1.0 when the location has none.
                locJson.put("acc", loc.hasAccuracy() ? loc.getAccuracy() : -1.0);
                locJson.put("lat", loc.getLatitude());
                locJson.put("lon", loc.getLongitude());
                json.put("loc", locJson);
            }
            found = String.format(Locale.ENGLISH, "var vrvenv=%s;", json.toString());

            Logger.logDebug("EnvInfo", found);

        } catch (JSONException e) {
            Logger.logDebug("EnvInfo", e);
        }

        return found;
    }

    @Override
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Changes the API's URL directly; with a shared API other views using it see the change.
     */
    public void setBaseUrl(final String url) {
        adApi.setBaseAdUrl(url);
    }


    @Override
    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    /**
     * Use this method to set the keyword associated with this {@code AdView}. The keyword
     * specified here will be sent as the {@code &b= } parameter in the AdCell request.
     *
     * @param keyword The string to use for the keyword value in the code above.
     */
    public void setAdKeyword(String keyword) {
        // With base "/banner?b=a" and keyword "z" the API's URL becomes "/banner?b=z"; the test
        // overlay follows the new keyword.
        String baseAdUrl = adApi.getBaseAdUrl();
        String newBaseAdUrl = appendPartnerKeyword(baseAdUrl, keyword);
        adApi.setBaseAdUrl(newBaseAdUrl);
        showTestWarning = (TEST_PARTNER_KEYWORD.equals(keyword));
    }

    /**
     * Replaces the API without touching apiCache; getOrCreateApi will keep returning this
     * instance.
     */
    public void setVerveAdApi(final VerveAdApi adCell) {
        this.adApi = adCell;
    }

    public void onResume() {
        // Clearing expandLaunched here ends the window in which onPause skips the GONE report.
        paused = false;
        expandLaunched = false;
        updateHardwareAcceleration(getContext());
        if (webView != null) {
            webView.onActivityResume();
        }

        // Reports the current visibility again, since onPause may have reported GONE.
        notifyVisibilityChanged();
    }

    public void onPause() {
        onPause(false);
    }

    public void onPause(final boolean isFinishing) {
        paused = true;
        if (webView != null) {
            webView.onActivityPause();
        }

        // Only a finishing activity cancels the pending request; a plain pause lets it complete.
        if (isFinishing) {
            cancelAdRequest();
        }

        // While the expanded activity is on top the ad is still shown there, so GONE is not
        // reported.
        if (!expandLaunched) {
            dispatchVisibility(View.GONE);
        }

        cancelScreenshot();
    }

    /**
     * Returns whether hardware acceleration was detected for the AdView on the last resume.
     *
     * @return true if hardware acceleration is enabled, false otherwise
     */
    public boolean isHardwareAccelerationEnabled() {
        return hardwareAccelerated;
    }

    public void onLeaveApplication() {
        if (leaveAppListener != null) {
            leaveAppListener.onLeaveApplication();
        }
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener listener) {
        this.leaveAppListener = listener;
    }

    public MRAIDBridge getMraidBridge() {
        return mraidBridge;
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdClickedListener(final AdClickedListener listener) {
        this.adClickedListener = listener;

        // Open expanded ads hold their own observers, and this pushes the new listener to them.
        notifyClickObservers();
    }

    public void requestAd(final AdRequest request) {
        // Public requests always run without the feedback button and without admin mode.
        requestAd(request, false, false);
    }

    private void requestAd(final AdRequest request, final boolean showFeedbackButton, boolean isInAdminMode) {
        // Runs in order: the load check, the feedback button and test overlay, the base URL check,
        // cancelling the old request, recording this one, stamping it and fetching.
        if (!checkLoadAllowed(adListener)) return;
        if (showFeedbackButton && feedbackButton == null) {
            addFeedbackButton(getContext());
        }

        addTestWarning(getContext());

        // Throws when no base URL is set, before any request state is changed.
        if (adApi.getBaseAdUrl() == null) {
            throw new IllegalStateException("The base URL needs to be set first");
        }

        cancelAdRequest();

        pendingRequest = request;
        // lastRequest is recorded before the response so feedback and environment info reflect it.
        lastRequest = request;

        this.showFeedbackButton = showFeedbackButton;
        this.inAdminMode = isInAdminMode;

        request.setAdSize(adSize);
        request.setFullscreenAdSize(fullscreenAdSize);
        request.setSplash(isSplashAdView);
        request.setInterstitial(isInterstitialAdView);
        request.setDebugEnabled(showFeedbackButton);
        // Admin mode reaches the server only together with a non-empty custom query.
        request.setAdminModeEnabled(this.inAdminMode && !TextUtils.isEmpty(this.customQuery));
        request.setCustomQuery(this.customQuery);
        adApi.getAd(request, new AdListenerForwarder());

        SupportServiceUtils.startSupportService(getContext());
    }

    public void cancelAdRequest() {
        if (pendingRequest != null) {
            adApi.cancelRequest(pendingRequest);
            pendingRequest = null;
        }
    }

    /**
     * Loads the given ad into the Ad View programmatically.
     *
     * @param ad the ad to show
     */
    public void loadAd(Ad ad) {
        // Stored even while detached, so attaching later renders it; fullscreen ads render
        // immediately either way.
        currentAd = ad;

        if (!attachedToWindow && !isFullscreenAd()) return;

        resetAdState();
        showAd(ad);
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    /**
     * Read in configureWebView, so it applies to the next web view built.
     */
    public void setInitialScaleUp(final int scalePercentage) {
        this.initialScalePercent = scalePercentage;
    }

    public AdSize getAdSize() {
        return this.adSize;
    }

    /**
     * Read on the next request and the next web view built; it does not resize the current one.
     */
    public void setAdSize(final AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Use this method to set the listener which should be triggered when any MRAID state change occurs.
     */
    public void setMraidListener(final MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        Logger.logDebug("AdWebView onTouchEvent");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.logDebug("AdWebView onTouchEvent ACTION_DOWN");
            // Taking focus on the first touch lets the ad receive the following input.
            requestFocus();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Expands the ad in the AdView to the screen in an expanded ad activity.
     *
     * @param adUrl the URL to load in the expanded ad, or null to move the current web view
     * @return false if there is no MRAID bridge, true otherwise
     */
    public boolean expand(String adUrl) {
        if (mraidBridge == null) {
            return false;
        }

        // A resized container is hidden rather than removed while the expanded activity shows the
        // ad.
        if (resizeContainer != null) {
            resizeContainer.setVisibility(GONE);
        }

        final Context context = getContext();

        ExpandedAdClickListenerObserver listener = null;
        if (adUrl != null) {
            // Only a URL expand gets an observer, since its activity has its own web view that
            // needs the current click listener.
            listener = new ExpandedAdClickListenerObserver(adClickedListener);
            //updates the observer when the click listener changes
            addClickObserver(listener);
        }


        final MRAIDBridge mraidBridge1 = this.mraidBridge;

        Intent intent = AdActivity.createIntent(getContext(), Activities.EXPANDED_AD_ACTIVITY, new ExpandedAdActivity.ExpandedAdActivityData(mraidBridge1, adUrl, adUrl == null ? getWebView() : null, listener), true);
        // Set before startActivity so the pause it causes does not report the ad as gone.
        expandLaunched = true;
        context.startActivity(intent);
        hideBackground();

        // hide the inline webview while the expanded ad loads the URL
        if (adUrl != null && webView != null) {
            webView.setVisibility(INVISIBLE);
        }

        return true;
    }

    public void onMraidClose() {
        // Puts a resized web view back, restores the background and makes the web view visible
        // again after a URL expand.
        resetAdState();
        restoreBackground();

        if (webView != null && webView.getVisibility() != View.VISIBLE) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by resizeWebView so the bridge can notify this resize; cleared when the web view is
     * restored.
     */
    private MRAIDBridge.MraidHandler mraidHandler;

    /**
     * Returns false without a bridge, without resize properties or default position, or when the
     * close control would not be fully visible; true once the container is laid out.
     */
    public boolean resizeWebView() {
        if (mraidBridge == null) {
            return false;
        }

        final ResizeProperties resizeProperties = mraidBridge.getResizePropertiesObj();
        final Position defaultPositionObj = mraidBridge.getDefaultPositionObj();
        boolean result = false;

        if (resizeProperties != null && defaultPositionObj != null) {
            final WebView adView = getWebView();

            Context context = getContext();

            final CloseControl closeControl = new CloseControl(context, resizeProperties.getCustomClosePosition(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mraidBridge.close();
                }
            }, false);
            closeControl.setTag("closeControl");


            Rect visibleArea = mraidBridge.getVisibleArea();
            Size maxSizeObj = mraidBridge.getMaxSizeObj();

            // position in density pixels; converted with Utils.pixFromDip for the layout params
            int contentPosition[] = new int[]{
                    resizeProperties.getOffsetX() + defaultPositionObj.getX(),
                    resizeProperties.getOffsetY() + defaultPositionObj.getY()
            };

            // Position and size are in dp; for example default x 10 with offset 20 gives 30 dp.
            int contentWidth = resizeProperties.getWidth();
            int contentHeight = resizeProperties.getHeight();

            // When offscreen placement is not allowed, Utils.setPositionToFitArea shifts the
            // position so the content fits in the max size.
            boolean allowsOffsets = resizeProperties.isAllowOffscreen();
            if (allowsOffsets == false) {
                final Size contentSize = new Size(contentWidth, contentHeight);
                Utils.setPositionToFitArea(contentPosition, contentSize, maxSizeObj);
            }

            Point closeOffsets = closeControl.calculateSelftPosition(contentWidth, contentHeight);
            int closePositionX = closeOffsets.x;
            int closePositionY = closeOffsets.y;

            // Close control and resize region must be visible to be allowed,
            // otherwise it should fail out
            boolean bothVisible = (
                    contentWidth >= closeControl.getControlWidthDP()
                            && contentHeight >= closeControl.getControlHeightDP()
                            && Utils.isAreaEntirelyVisible(
                            maxSizeObj.getWidth(), maxSizeObj.getHeight(),
                            contentPosition[0], contentPosition[1],
                            closePositionX, closePositionY,
                            closeControl.getControlWidthDP(), closeControl.getControlHeightDP()));

            if (bothVisible) {

                if (resizeContainer == null) {
                    // The first resize moves the webview into a container
                    // that is added to the root view.

                    ViewGroup rootView = (ViewGroup) getRootView();

                    ViewParent parent = adView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(adView);
                    }

                    originalLayoutParams = adView.getLayoutParams();

                    adView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                    resizeContainer = new FrameLayout(context);
                    resizeContainer.addView(adView);
                    rootView.addView(resizeContainer);
                    resizeContainer.bringToFront();

                    resizeContainer.addView(closeControl);

                    hideBackground();
                } else {
                    // Later resizes reuse the container and swap the old close control, found by
                    // its tag, for the new one.
                    View closeControlOldRef = resizeContainer.findViewWithTag("closeControl");
                    resizeContainer.removeView(closeControlOldRef);
                    resizeContainer.addView(closeControl);
                }

                // dp are turned into pixels and offset by the visible area; 30 dp at density 2
                // with a left edge of 0 gives a 60 px left margin.
                int x = Utils.pixFromDip(context, contentPosition[0]) + visibleArea.left;
                int y = Utils.pixFromDip(context, contentPosition[1]) + visibleArea.top;
                int width = Utils.pixFromDip(context, contentWidth);
                int height = Utils.pixFromDip(context, contentHeight);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        width,
                        height,
                        Gravity.TOP);

                params.topMargin = y;
                params.leftMargin = x;

                this.resizeContainer.setLayoutParams(params);
                this.resizeContainer.requestLayout();

                mraidHandler = new MRAIDBridge.MraidHandler() {

                    @Override
                    public void onClose() {
                        restoreWebView();
                    }

                    @Override
                    public void onUseCustomCloseChanged(boolean useCustomClose) {
                        closeControl.setShowDefaultIndicator(!useCustomClose);
                    }

                    @Override
                    public Context getVisibleContext() {
                        // The handler reports no visible context for a resize.
                        return null;
                    }
                };

                mraidBridge.setMraidHandler(mraidHandler);

                // The bridge is told the new size in pixels.
                mraidBridge.onSizeChange(width, height);

                // The visibility repeat starts only once, however many resizes follow.
                if (closeRepeater == null) {
                    Logger.logDebug("!!! - START REPEAT");
                    closeRepeater = new CloseRepeaterHandler();
                    closeRepeater.repeatDelayed(1000);
                }

                result = true;
            } else {
                // error
                mraidBridge.onError("entire close region is not visible", "resize");
            }

        }

        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (isInEditMode()) {
            // draw a placeholder text in the layout editor
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(40.0F);

            String str = "Ad will appear here";

            float width = paint.measureText(str);
            float x = (float) (getMeasuredWidth() - width) / 2;
            // Adding half of ascent plus descent to the vertical midpoint places the text's visual
            // centre on the view's centre.
            float y = (getMeasuredHeight() / 2.0F) + (Math.abs(paint.descent() + paint.ascent()) / 2);

            canvas.drawText(str, x, y, paint);
        }
    }

    /**
     * Adds a hidden centred label; nothing in this class makes it visible.
     */
    private void addDebugLabel(Context context) {
        TextView testWarning = new TextView(context);
        testWarning.setVisibility(GONE);
        testWarning.setTextSize(14);

        testWarning.setText("v.child-view");
        int color = context.getResources().getColor(android.R.color.white);
        testWarning.setTextColor(color);
        testWarning.setBackgroundColor(0x60000000);
        testWarning.setGravity(Gravity.CENTER);
        testWarning.setPadding(8, 8, 8, 8);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.pixFromDip(getContext(), 30), Gravity.CENTER);
        addView(testWarning, lp);
    }

    @Override
    public void closeExpandedAd() {
        // Only a resized or expanded ad is closed; in other states the call does nothing.
        if (isResizedOrExpanded()) {
            this.mraidBridge.close();
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones, which lets the code call
     * whichever listener method the RecyclerView class provides.
     */
    private boolean hasMethod(Object obj, String methodName, Class<?>... paramTypes) {
        try {
            obj.getClass().getMethod(methodName, paramTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Tracks one child of the list as an anchor and turns the change in its top edge into an
     * accumulated scroll offset for the ad.
     */
    public class OnListGridScrollListener implements AbsListView.OnScrollListener {
        private View anchorView;
        private int anchorTop;
        private int anchorPosition;
        private int scrollOffset = 0;

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                if (anchorView == null) {
                    trackAnchorView(view);
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (anchorView == null) {
                trackAnchorView(view);
                return;
            }

            // The anchor counts only while it still belongs to this list and shows the same item;
            // a recycled anchor is dropped and picked again on the next event.
            if (anchorView.getParent() == view && view.getPositionForView(anchorView) == anchorPosition) {
                int currentTop = anchorView.getTop();
                // Content moving up 20 px moves the anchor top from 100 to 80, a change of -20,
                // which adds 20 to scrollOffset.
                int change = currentTop - anchorTop;
                // NOTE the inversion, when the list goes down, the ads go down
                scrollOffset -= change;

                Point size = new Point(view.getWidth(), view.getHeight());
                Point scroll = new Point(0, scrollOffset);
                dispatchScroll(size, scroll);

                trackAnchorView(view);
            } else {
                anchorView = null;
            }

        }

        private void trackAnchorView(AbsListView view) {
            // An empty list leaves the anchor unset, so the next scroll tries again.
            if (view.getChildCount() > 0) {
                anchorView = findAnchorChild(view);
                anchorTop = anchorView.getTop();
                anchorPosition = view.getPositionForView(anchorView);
            }
        }

        private View findAnchorChild(AbsListView view) {
            // The middle child is used; with seven children that is index 3.
            int topChild = view.getChildCount() / 2;
            return view.getChildAt(topChild);
        }


    }

    /**
     * Reports the view's scroll either as absolute position or as change since the last event;
     * every call here uses absolute mode.
     */
    public class OnWebScrollListener implements ViewTreeObserver.OnScrollChangedListener {

        private View scrollableView;
        int lastScrollX = 0;
        int lastScrollY = 0;
        boolean calculateDeltaScroll = false;

        public OnWebScrollListener(View scrollableView, boolean changeSinceLastScrollEvent) {
            this.calculateDeltaScroll = changeSinceLastScrollEvent;
            this.scrollableView = scrollableView;
            // The starting offsets are taken at creation so the first delta is measured from where
            // the view already was.
            lastScrollX = this.scrollableView.getScrollX();
            lastScrollY = this.scrollableView.getScrollY();
        }

        @Override
        public void onScrollChanged() {
            int scrollX = scrollableView.getScrollX();
            int scrollY = scrollableView.getScrollY();
            Point size = new Point(
                    scrollableView.getWidth(),
                    scrollableView.getHeight()
            );

            if (calculateDeltaScroll) {
                int deltaScrollX = scrollX - lastScrollX;
                int deltaScrollY = scrollY - lastScrollY;
                lastScrollX = scrollX;
                lastScrollY = scrollY;

                Point scroll = new Point(deltaScrollX, deltaScrollY);
                dispatchScroll(size, scroll);
            } else {
                Point scroll = new Point(scrollX, scrollY);
                dispatchScroll(size, scroll);
            }

        }

    }

    /**
     * Forwards each list scroll event to every added listener in insertion order, so the app's own
     * listener runs before the ad's.
     */
    private class ScrollListenerMultiplexer implements AbsListView.OnScrollListener {

        private List<AbsListView.OnScrollListener> listeners = new ArrayList<AbsListView.OnScrollListener>();

        public void addListener(AbsListView.OnScrollListener listener) {
            listeners.add(listener);
        }

        public void removeListener(AbsListView.OnScrollListener listener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Iterator<AbsListView.OnScrollListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            Iterator<AbsListView.OnScrollListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    /**
     * Keeps a running total of scroll deltas, clamped at 0 on each axis: dy of +30 then -50 gives
     * 30 then 0.
     */
    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {
        private int scrollX = 0;
        private int scrollY = 0;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            scrollX += dx;
            scrollY += dy;
            scrollX = scrollX < 0 ? 0 : scrollX;
            scrollY = scrollY < 0 ? 0 : scrollY;

            dispatchScroll(new Point(recyclerView.getWidth(), recyclerView.getHeight()), new Point(scrollX, scrollY));
        }
    }

    private RecyclerScrollListener recyclerListener;
    private OnWebScrollListener webScrollListener;
    private OnListGridScrollListener listGridScrollListener;
    private ScrollListenerMultiplexer scrollMultiplexer;
    /**
     * Weak, so the host's scrollable view is not kept alive by the ad; releaseViewInteraction uses
     * its type to undo the matching registration.
     */
    private WeakReference<View> interactionView;

    /**
     * Passes the scroll position of the given view to the ad.
     *
     * @param scrollView the scrollable view containing the ad
     */
    public void setViewInteraction(final WebView scrollView) {
        // Setting a view again only logs a warning.
        warnIfOverridden();

        if (scrollView != null) {
            interactionView = new WeakReference<View>(scrollView);
            viewInteractionSet = true;

            webScrollListener = new OnWebScrollListener(scrollView, false);
            // The listener is added to the scroll view's tree observer and reads that view's own
            // scroll offsets each time it fires.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(webScrollListener);
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");

        }
    }

    public void setViewInteraction(final ScrollView scrollView) {
        warnIfOverridden();

        if (scrollView != null) {
            interactionView = new WeakReference<View>(scrollView);
            viewInteractionSet = true;

            webScrollListener = new OnWebScrollListener(scrollView, false);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(webScrollListener);
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");

        }
    }

    public void setViewInteraction(final HorizontalScrollView scrollView) {
        warnIfOverridden();

        if (scrollView != null) {
            interactionView = new WeakReference<View>(scrollView);
            viewInteractionSet = true;

            webScrollListener = new OnWebScrollListener(scrollView, false);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(webScrollListener);
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");

        }
    }

    public void setViewInteraction(final GridView gridView) {
        setViewInteraction(gridView, null);
    }

    /**
     * Replaces the grid's scroll listener; an app listener passed here is kept working through the
     * multiplexer.
     */
    public void setViewInteraction(final GridView gridView, AbsListView.OnScrollListener userDefined) {
        warnIfOverridden();

        if (gridView != null) {
            interactionView = new WeakReference<View>(gridView);
            viewInteractionSet = true;

            listGridScrollListener = new OnListGridScrollListener();
            if (userDefined != null) {
                scrollMultiplexer = new ScrollListenerMultiplexer();
                scrollMultiplexer.addListener(userDefined);
                scrollMultiplexer.addListener(listGridScrollListener);
                gridView.setOnScrollListener(scrollMultiplexer);
            } else {
                gridView.setOnScrollListener(listGridScrollListener);
            }
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");

        }
    }

    public void setViewInteraction(final ListView listView) {
        setViewInteraction(listView, null);
    }

    /**
     * Same scheme as the grid variant: with an app listener both run through a multiplexer,
     * otherwise the ad's listener is set directly.
     */
    public void setViewInteraction(final ListView listView, AbsListView.OnScrollListener userDefined) {
        warnIfOverridden();

        if (listView != null) {
            interactionView = new WeakReference<View>(listView);
            viewInteractionSet = true;

            listGridScrollListener = new OnListGridScrollListener();
            if (userDefined != null) {
                scrollMultiplexer = new ScrollListenerMultiplexer();
                scrollMultiplexer.addListener(userDefined);
                scrollMultiplexer.addListener(listGridScrollListener);
                listView.setOnScrollListener(scrollMultiplexer);
            } else {
                listView.setOnScrollListener(listGridScrollListener);
            }
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");

        }
    }

    public void setViewInteraction(final RecyclerView rv) {
        warnIfOverridden();

        if (rv != null) {
            interactionView = new WeakReference<View>(rv);
            viewInteractionSet = true;

            // An earlier listener from this view is removed from the RecyclerView first.
            if (recyclerListener != null) {
                rv.removeOnScrollListener(recyclerListener);
            }
            recyclerListener = new RecyclerScrollListener();

            final String addMethodName = "addOnScrollListener";
            final String setMethodName = "setOnScrollListener";
            final Class<RecyclerView.OnScrollListener> listenerParameter = RecyclerView.OnScrollListener.class;

            // Prefers addOnScrollListener, which keeps other listeners, and falls back to
            // setOnScrollListener.
            if (hasMethod(rv, addMethodName, listenerParameter)) {
                rv.addOnScrollListener(recyclerListener);
            } else if (hasMethod(rv, setMethodName, listenerParameter)) {
                rv.setOnScrollListener(recyclerListener);
            } else {
                Logger.logWarning("No method found to add listener for passed view");
            }
        } else {
            Logger.logWarning("AdView - setViewInteraction: passed view was null!");

        }
    }

    private void warnIfOverridden() {
        if (viewInteractionSet) {
            Logger.logWarning("AdView - setViewTouchInteractionListener: Previous listener overridden!");
        }
    }

    /**
     * Set view's scrollable size and initial scroll offset.
     *
     * @param scrollableSize
     * @param initialOffset
     */
    public void setScrollableSize(Point scrollableSize, Point initialOffset) {
        // Manual scroll data is refused once a view is wired, so the two sources do not compete.
        if (viewInteractionSet) {
            Logger.logWarning("AdView - setScrollableSize: Cannot call this method if the listener was set to view!");
            return;
        }

        dispatchScroll(scrollableSize, initialOffset);
    }

    private void dispatchScroll(Point scrollSize, Point scroll) {
        // Scroll data is dropped until a web view and its bridges exist.
        if (vrvsdkBridge != null) {
            vrvsdkBridge.onScrollData(scrollSize, scroll);
        }
    }

    private boolean isResizedOrExpanded() {
        if (mraidBridge != null) {
            // True for the RESIZED and EXPANDED states.
            return mraidBridge.getStateType().equals(MRAIDBridge.InternalState.RESIZED) || mraidBridge.getStateType().equals(MRAIDBridge.InternalState.EXPANDED);
        } else {
            return false;
        }
    }

    /**
     * Undoes the registration that matches the type of the stored view, then clears the reference
     * and the flag so a later setViewInteraction does not warn.
     */
    private void releaseViewInteraction() {
        if (interactionView != null && interactionView.get() != null) {
            if (interactionView.get() instanceof WebView ||
                    interactionView.get() instanceof HorizontalScrollView ||
                    interactionView.get() instanceof ScrollView) {
                interactionView.get().getViewTreeObserver().removeOnScrollChangedListener(webScrollListener);
                webScrollListener = null;
            } else if (interactionView.get() instanceof ListView) {
                // For lists and grids only the multiplexer path is undone here.
                if (scrollMultiplexer != null) {
                    scrollMultiplexer.removeListener(listGridScrollListener);
                    listGridScrollListener = null;
                }
            } else if (interactionView.get() instanceof GridView) {
                if (scrollMultiplexer != null) {
                    scrollMultiplexer.removeListener(listGridScrollListener);
                    listGridScrollListener = null;
                }
            } else if (interactionView.get() instanceof RecyclerView) {
                final String addMethodName = "removeOnScrollListener";
                final String setMethodName = "setOnScrollListener";
                final Class<RecyclerView.OnScrollListener> listenerParameter = RecyclerView.OnScrollListener.class;

                // Uses removeOnScrollListener when present, otherwise clears the single listener
                // slot.
                if (hasMethod(interactionView.get(), addMethodName, listenerParameter)) {
                    ((RecyclerView) interactionView.get()).removeOnScrollListener(recyclerListener);
                } else if (hasMethod(interactionView.get(), setMethodName, listenerParameter)) {
                    ((RecyclerView) interactionView.get()).setOnScrollListener(null);
                }
                recyclerListener = null;
            }

            interactionView.clear();
        }
        interactionView = null;
        viewInteractionSet = false;
    }
}
