/*
 * Loads one interstitial video ad and later opens a full-screen activity to play it. A request
 * first checks in the background whether the SDK is switched off. It then resolves a partner
 * keyword and initializes the SDK on the fly when needed. Finally it hands the request to the VAST
 * loader through a weakly held relay. The loaded ad is stored in the inherited data field, which
 * display uses and then clears. All outcomes go to one static listener shared by every instance,
 * so setting or clearing it on one instance affects the others.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.config.PlayerConfig;
import com.garrotor.advert.prefs.PrefsStore;
import com.garrotor.advert.vast.InterstitialVideoAdActivity;
import com.garrotor.advert.vast.InterstitialVideoAdActivityTr;
import com.garrotor.advert.vast.VastRequestListener;
import com.garrotor.advert.vast.VastUtils;
import com.garrotor.advert.vast.VideoAd;
import com.garrotor.advert.vast.VideoAdListener;
import com.garrotor.advert.vast.VideoAdRequest;
import com.garrotor.advert.vast.WeakAdHolder;

public final class InterstitialVideoAd extends AdViewBase<VideoAd> {

    /**
     * Rejects any context that is not an Activity. It then seeds the instance keyword from the
     * stored global keyword, if one exists, so a later setAdKeyword call overrides it.
     */
    public InterstitialVideoAd(Context context) {
        super(context);

        // The Activity type is needed later, because auto initialization casts the context to read
        // its Application.
        checkActivityContext(context);

        String storedPartnerKeyword = ServiceUtils.getStoredPartnerKeyword(context);
        if (!TextUtils.isEmpty(storedPartnerKeyword)) {
            partnerKeyword = storedPartnerKeyword;
        }
    }

    private void checkActivityContext(Context context) {
        if (!(context instanceof Activity))
            throw new IllegalArgumentException("Context must be Activity!");
    }

    public void requestAd(VideoAdRequest request) {
        requestAdInternal(request, false);
    }

    public void requestAd() {
        requestAdInternal(new VideoAdRequest(), false);
    }

    /**
     * adminMode passes unchanged to requestAdWithKeyword, and both public overloads pass false.
     */
    private void requestAdInternal(@NonNull final VideoAdRequest request, final boolean adminMode) {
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
                // A null result counts as not off, so the request goes ahead.
                if (isSdkOff != null ? isSdkOff : false) {
                    VerveLog.error(context.getString(R.string.error_functionality_not_available_sdk_off));
                    if (SHARED_INTERSTITIAL_LISTENER != null) {
                        SHARED_INTERSTITIAL_LISTENER.onAdFailed(3);
                    }
                } else {
                    // A request from an Activity that is not the current one fails with code 3
                    // before any keyword work.
                    if (!isCurrentActivity(context)) {
                        if (SHARED_INTERSTITIAL_LISTENER != null) {
                            SHARED_INTERSTITIAL_LISTENER.onAdFailed(3);
                        }
                        return;
                    }

                    String partnerKeyword = ServiceUtils.getStoredPartnerKeyword(context);

                    // request keyword, then the ad's own keyword, then the global one
                    String requestKeyword = request.getPartnerKeyword();
                    // Example: an empty request keyword, an instance keyword "abc" and no global
                    // keyword resolve to "abc", which the block below then saves as the global
                    // keyword.
                    if (TextUtils.isEmpty(requestKeyword)) {
                        requestKeyword = InterstitialVideoAd.this.partnerKeyword;
                    }
                    if (TextUtils.isEmpty(requestKeyword)) {
                        requestKeyword = partnerKeyword;
                    }

                    boolean isAutoInitialization = false;
                    try {
                        // This throws when the SDK has no instance yet. With a resolved keyword,
                        // that case starts auto initialization, and the request is sent from the
                        // initialization callback instead of below.
                        VerveAdSDK.instance();
                    } catch (Exception e) {
                        if (!TextUtils.isEmpty(requestKeyword)) {
                            Log.w("VerveAdSDK", "InterstitialVideoAd - performing auto initialization...");
                            isAutoInitialization = true;
                            final String finalRequestKeyword = requestKeyword;
                            VerveAdSDK.initialize(((Activity) getContext()).getApplication(), requestKeyword, 1, new VerveAdSDK.InitializationListener() {
                                @Override
                                public void onInitialized(VerveAdSDK sdk) {
                                    requestAdWithKeyword(request, finalRequestKeyword, adminMode);
                                }
                            });
                        } else
                            Log.w("VerveAdSDK", "InterstitialVideoAd - cannot perform auto initialization, no partner keyword is provided!");
                    }

                    // Skipped after auto initialization so the request is not sent twice.
                    if (!isAutoInitialization) {
                        // A request or instance keyword is promoted to global only when no global
                        // keyword is stored yet.
                        if (TextUtils.isEmpty(partnerKeyword) && !TextUtils.isEmpty(requestKeyword)) {
                            saveGlobalKeyword(requestKeyword);
                            Log.w("VerveAdSDK", "InterstitialVideoAd - \"" + requestKeyword + "\" is used as the global Partner Keyword.");
                        }
                        requestAdWithKeyword(request, requestKeyword, adminMode);
                    }
                }
            }
        });
    }

    /**
     * Sends the request only when the config enables video interstitials. Otherwise it fails the
     * shared listener with code 3 and logs the unsupported feature.
     */
    private void requestAdWithKeyword(@NonNull final VideoAdRequest request, @NonNull String keyword, final boolean adminMode) {
        if (VerveAdSDK.getConfig(context).getVideoInterstitialConfig().isEnabled()) {
            // Stored so display can pass it to the player activity; the match ignores case.
            useExampleKeyword = "adsdkexample".equalsIgnoreCase(keyword);
            request.setPartnerKeyword(keyword);
            // Each request gets a new relay. The relay holds this ad weakly, so a pending request
            // does not keep it alive.
            callbackRelay = new WeakVideoAdListener(InterstitialVideoAd.this);
            VastUtils.requestAd(context, request, allowAutoPlay, allowAudioOnStart, callbackRelay);
        } else {
            if (SHARED_INTERSTITIAL_LISTENER != null) {
                SHARED_INTERSTITIAL_LISTENER.onAdFailed(3);
            }
            VerveLog.error(context.getString(R.string.error_feature_not_supported, context.getString(R.string.video_interstitial)));
        }
    }

    private void saveGlobalKeyword(@Nullable String partnerKeyword) {
        if (TextUtils.isEmpty(partnerKeyword)) {
            return;
        }

        // Without a settings store the keyword is not saved, and the request still proceeds.
        PrefsStore prefs = VerveAdSDK.getSettingsStore(getContext());
        if (prefs == null) {
            return;
        }

        // apply writes asynchronously, unlike the commit in ServiceUtils.storePartnerKeyword.
        prefs.getKeywordSettings(context).edit(context).setPartnerKeyword(partnerKeyword).apply();
    }

    private String partnerKeyword;

    /**
     * Null means the caller never set it, and display then falls back to the player config value.
     */
    private Boolean allowAutoPlay;

    /**
     * Passed to the loader as it is, so it stays null when never set.
     */
    private Boolean allowAudioOnStart;

    private WeakVideoAdListener callbackRelay;

    private boolean useExampleKeyword;

    /**
     * Static, so the last setter on any instance wins, and destroy on any instance clears it.
     */
    public static InterstitialVideoAdListener SHARED_INTERSTITIAL_LISTENER;

    public void setInterstitialVideoAdListener(InterstitialVideoAdListener interstitialVideoAdListener) {
        InterstitialVideoAd.SHARED_INTERSTITIAL_LISTENER = interstitialVideoAdListener;
    }

    /**
     * After the activity starts, data is cleared. Each loaded ad can therefore be shown once, and
     * isAdReady returns false until the next load.
     */
    public void display() {
        if (isAdReady()) {
            PlayerConfig playerConfig = VerveAdSDK.getConfig(context).getTracking();
            if (allowAutoPlay == null) {
                allowAutoPlay = playerConfig.isAutoPlay();
            }
            // With autoplay the InterstitialVideoAdActivityTr screen is opened, otherwise
            // InterstitialVideoAdActivity. Both receive the loaded ad and the example-keyword
            // flag.
            Intent iv = allowAutoPlay ? InterstitialVideoAdActivityTr.createIntent(context, data, useExampleKeyword)
                    : InterstitialVideoAdActivity.createIntent(context, data, useExampleKeyword);
            context.startActivity(iv);
            data = null;
        } else {
            VerveLog.warn("Video Interstitial Ad is not ready and cannot be displayed at the moment.");
        }
    }

    public interface InterstitialVideoAdListener extends OnLeaveApplicationListener, VideoAdListener {
    }

    private void onVideoAdLoaded(VideoAd videoAd) {
        this.data = videoAd;
        if (SHARED_INTERSTITIAL_LISTENER != null) {
            SHARED_INTERSTITIAL_LISTENER.onAdReady();
        }
    }

    /**
     * Clears any earlier loaded ad first, so a failed reload leaves isAdReady false.
     */
    private void handleAdError(int errorCode) {
        this.data = null;
        if (SHARED_INTERSTITIAL_LISTENER != null) {
            // Code 0 means no ad was returned and maps to onNoAdReturned. Any other code, such as
            // 3, goes to onAdFailed unchanged.
            if (errorCode == 0) {
                SHARED_INTERSTITIAL_LISTENER.onNoAdReturned();
            } else {
                SHARED_INTERSTITIAL_LISTENER.onAdFailed(errorCode);
            }
        }
    }

    public boolean isAdReady() {
        return data != null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sets the partner keyword used for ad requests.
     */
    public void setAdKeyword(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
    }

    /**
     * Sets whether video advertisements should automatically start playing.
     *
     * @param autoPlay true if video should autoplay
     */
    public void setAllowAutoPlay(boolean autoPlay) {
        this.allowAutoPlay = autoPlay;
    }

    /**
     * Enables audio when video advertisement starts.
     *
     * @param audioOnStart true if audio needs to be enabled automatically
     */
    public void setAllowAudioOnStart(boolean audioOnStart) {
        this.allowAudioOnStart = audioOnStart;
    }

    /**
     * Clears only the shared listener. A loaded ad and the relay stay in place.
     */
    public void destroy() {
        InterstitialVideoAd.SHARED_INTERSTITIAL_LISTENER = null;
    }

    /**
     * Forwards loader callbacks to the ad only while it is still reachable. Once the ad has been
     * garbage-collected, results are dropped.
     */
    private static class WeakVideoAdListener extends WeakAdHolder<InterstitialVideoAd> implements VastRequestListener {

        WeakVideoAdListener(InterstitialVideoAd view) {
            super(view);
        }

        @Override
        public void onAdLoaded(VideoAd videoAd) {
            InterstitialVideoAd interstitialVideoAdView = reference.get();
            if (interstitialVideoAdView != null)
                interstitialVideoAdView.onVideoAdLoaded(videoAd);
        }

        @Override
        public void onAdFailed(int errorCode) {
            InterstitialVideoAd view = reference.get();
            if (view != null) {
                view.handleAdError(errorCode);
            }
        }
    }
}
