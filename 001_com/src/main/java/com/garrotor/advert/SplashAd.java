/*
 * Builds or reuses a splash ad view and opens the splash activity that shows it. Each load first
 * checks in the background whether the SDK is switched off and whether the caller is the current
 * Activity. It then configures the view and starts the activity only when the view has no parent.
 * The last view is held in a static weak reference shared by all instances, so a live view is
 * reused instead of rebuilt. An adapter logs the view's events and calls either the basic or the
 * extended listener.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.garrotor.advert.internal.AdUtils;

import java.lang.ref.WeakReference;

public final class SplashAd extends AdLoader<SplashAdView> {

    /**
     * Creates a new {@link SplashAd}.
     *
     * @param activity The current activity.
     */
    public SplashAd(Activity activity) {
        super(activity, null);
    }

    /**
     * Creates a new {@link SplashAd}.
     *
     * @param context The current context.
     * @param verveApi A {@link VerveAdApi}.
     */
    public SplashAd(Context context, VerveAdApi verveApi) {
        super(context, verveApi);
    }

    /**
     * Sets the ad keyword.
     * @param keyword The keyword.
     */
    public void setAdKeyword(String keyword) {
        // The keyword goes into the inherited baseUrl field, which loadAd applies to the view only
        // when it is not blank.
        super.baseUrl = keyword;
    }

    /**
     * Sets the splash ad listener.
     * @param splashAdListener The splash ad event listener.
     */
    public void setSplashAdListener(SplashAdListener splashAdListener) {
        this.splashAdListener = splashAdListener;
        // Decided when the listener is set, so the adapter can cast later without checking again.
        this.isExtendedListener = splashAdListener instanceof ExtendedSplashAdListener;
    }

    /**
     * Sets custom timeout of the ad request.
     * @param timeout The timeout of the ad request.
     */
    public void setTimeout(int timeout) {
        // Values of 0 or less are not passed to the intent builder.
        this.timeout = timeout;
    }

    /**
     * Sets the duration of the splash ad.
     * @param duration The duration of the splash ad.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setShowSplashImage(boolean showSplashImage) {
        this.showSplashImage = showSplashImage;
    }

    /**
     * Requests an ad for the current keyword.
     */
    public void requestAd() {
        loadAd(null, false);
    }

    @Override
    public void requestAd(AdRequest request) {
        loadAd(request, false);
    }

    /**
     * Weak, so this field alone does not keep a view alive. Once the view is collected, get
     * returns null and a new view is built.
     */
    static WeakReference<SplashAdView> lastAdView = new WeakReference<>(null);

    @Override
    void loadAd(final AdRequest request, final boolean isAdmin) {
        final Context context = getContext();

        new BackgroundTasks().fetchAsync(new BackgroundTasks.ResultProvider<Boolean>() {
            // true when the SDK is initialized but switched off
            @Override
            public Boolean compute() {
                boolean sdkInitialized = VerveAdSDK.isInitialized(context);
                boolean sdkIsOn = VerveAdSDK.isOn(context);
                return sdkInitialized && !sdkIsOn;
            }

            @Override
            public void onResult(@Nullable Boolean isSdkOff) {
                // A null result counts as not off. When the SDK is off, the load only logs and no
                // listener is called.
                if (isSdkOff != null ? isSdkOff : false) {
                    VerveLog.error(context.getString(R.string.error_functionality_not_available_sdk_off));
                } else {
                    // A caller that is not the current Activity returns silently.
                    if (!isCurrentActivity(context)) {
                        return;
                    }

                    // reuse the last splash ad view if it is still alive
                    adData = lastAdView.get();

                    // Only a new view gets id, size, scheme, query and click listener, so a reused
                    // view keeps its earlier settings.
                    if (adData == null) {
                        adData = verveApi == null ? new SplashAdView(context) : new SplashAdView(context, verveApi);
                        adData.setId(R.id.splash_ad_view);
                        adData.setSplashAdSize(getSplashAdSize());
                        adData.setScheme(requestUrl);
                        adData.setCustomQuery(customQuery);
                        adData.setAdClickedListener(new AdClickedListener() {
                            @Override
                            public boolean onAdClicked(Ad ad, Uri adUri) {
                                // Returns true for every click.
                                return true;
                            }
                        });
                    }

                    // Set on every load, reused views included, so events reach this instance's
                    // adapter.
                    adData.setAdListener(new SplashAdListenerAdapter());

                    if (!AdUtils.isBlank(baseUrl)) {
                        adData.setAdKeyword(baseUrl);
                    }

                    lastAdView = new WeakReference<>(adData);

                    // A view that already has a parent is not launched again.
                    if (adData.getParent() == null) {
                        SplashAdActivity.SplashAdIntentBuilder builder = new SplashAdActivity.SplashAdIntentBuilder(context);

                        // Example: setTimeout(0), or never calling it, adds no timeout to the
                        // intent, while setTimeout(5000) adds 5000.
                        if (timeout > 0) {
                            builder.withTimeout(timeout);
                        }

                        if (duration > 0) {
                            builder.withDuration(duration);
                        }

                        if (request != null)
                            builder.withAdRequest(request);

                        builder.withShowSplashImage(showSplashImage);

                        context.startActivity(builder.withAdminMode(isAdmin).build());
                    }
                }
            }
        });
    }

    public Context getContext() {
        return context;
    }
    
    private int timeout;

    private int duration;

    private boolean showSplashImage;

    private SplashAdListener splashAdListener;

    private boolean isExtendedListener;

    public FullscreenAdSize getSplashAdSize() {
        // Tablets get TABLET and all other devices get PHONE.
        return AdUtils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
    }

    private class SplashAdListenerAdapter implements AdListener {

        @Override
        public void onAdLoaded(AdResponse response) {
            VerveLog.info(context.getString(R.string.info_splashAd_adLoaded));
        }

        @Override
        public void onAdError(AdError error) {
            // Extended listeners receive the error itself, and plain ones get onAdFailed.
            VerveLog.error(context.getString(R.string.error_splashAd_adError, String.valueOf(error)));
            if (splashAdListener != null) {
                if (isExtendedListener)
                    ((ExtendedSplashAdListener)splashAdListener).onAdError(error);
                else
                    splashAdListener.onAdFailed();
            }
        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            VerveLog.info(context.getString(R.string.info_splashAd_noAdReturned));
            if (splashAdListener != null) {
                if (isExtendedListener)
                    ((ExtendedSplashAdListener)splashAdListener).onNoAdReturned(response);
                else
                    splashAdListener.onAdFailed();
            }
        }

        @Override
        public void onAdPageFinished() {
            VerveLog.info(context.getString(R.string.info_splashAd_adReady));
            // The listener is removed once the page finishes, so later events from this view are
            // not forwarded.
            if (adData != null)
                adData.setAdListener(null);
            if (splashAdListener != null)
                splashAdListener.onAdReady();
        }
    }
}
