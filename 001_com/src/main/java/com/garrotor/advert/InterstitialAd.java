package com.garrotor.advert;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.ComponentNames;
import com.garrotor.advert.internal.MraidController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Interstitial ad object. Represents an interstitial ad to the user.
 *
 */
public final class InterstitialAd extends AdLoader<InterstitialAdView> {

    /**
     * Defaults to PHONE in the constructors that take no size. It holds whatever size the caller
     * passes, including null.
     */
    private FullscreenAdSize adSize;

    private MRAIDListener mraidListener;
    private OnLeaveApplicationListener onLeaveAppListener;

    private InterstitialAdListener listener;
    private InterstitialEventListener adListener;

    /**
     * Kept so display() can pass the mode of the last load to AdActivity.
     */
    private boolean adminMode;

    /**
     * Forwards ad view callbacks to the public InterstitialAdListener. Every forward tolerates a
     * null listener.
     */
    private class InterstitialEventListener implements AdListener, CloseListener{

        @Override
        public void onAdLoaded(AdResponse adResponse) {
            VerveLog.info(context.getString(R.string.info_interstitialAd_adLoaded));
        }

        @Override
        public void onAdError(AdError error){
            VerveLog.error(context.getString(R.string.error_interstitialAd_adError, String.valueOf(error)));
            if(listener != null) {
                listener.onAdFailed(error);
            }
        }

        @Override
        public void onNoAdReturned(AdResponse adResponse) {
            VerveLog.info(context.getString(R.string.info_interstitialAd_noAdReturned));
            if(listener != null) {
                listener.onNoAdReturned();
            }
        }

        @Override
        public void onAdPageFinished() {
            VerveLog.info(context.getString(R.string.info_interstitialAd_adReady));
            // Only the ad listener is detached. The close listener set alongside it stays, so
            // onAdClosed can still be reported.
            if(adData != null){
                adData.setAdListener(null);
            }
            if(listener != null)
                listener.onAdReady();
        }

        @Override
        public void onDismiss() {
            VerveLog.info(context.getString(R.string.info_interstitialAd_adClosed));
            if(listener != null)
                listener.onAdClosed();
        }
    }

    /**
     * Simple constructor.
     *
     * @param context Context
     */
    public InterstitialAd(Context context) {
        super(context, null);
        this.adSize = FullscreenAdSize.PHONE;
    }

    /**
     * Simple constructor.
     *
     * @param context Context
     * @param interstitialAdSize size of requested ad
     */
    public InterstitialAd(Context context, FullscreenAdSize interstitialAdSize) {
        super(context, null);
        this.adSize = interstitialAdSize;
    }

    /**
     * Same as {@link #InterstitialAd(Context)} but with additional custom api.
     *
     * @param context Context
     * @param verveAdApi Api used for the request
     */
    public InterstitialAd(Context context, VerveAdApi verveAdApi) {
        super(context, verveAdApi);
        this.adSize = FullscreenAdSize.PHONE;
    }

    /**
     * Same as {@link #InterstitialAd(Context, VerveAdApi)} but with custom ad size.
     *
     * @param context Context
     * @param verveAdApi Api used for the request
     * @param interstitialAdSize size of requested ad
     */
    public InterstitialAd(Context context, VerveAdApi verveAdApi, FullscreenAdSize interstitialAdSize) {
        super(context, verveAdApi);
        this.adSize = interstitialAdSize;
    }

    /**
     * Set listener for mraid events
     *
     * @param mraidListener listener
     */
    public void setMraidListener(MRAIDListener mraidListener) {
        // Stored as well as applied, so a view created by a later loadAd receives it too.
        this.mraidListener = mraidListener;
        if(adData != null) {
            adData.setMraidListener(mraidListener);
        }
    }

    /**
     * Set a listener for the leaving application event.
     * @param listener listener
     */
    public void setOnLeaveAppListener(OnLeaveApplicationListener listener) {
        onLeaveAppListener = listener;
        if(adData != null) {
            adData.setOnLeaveAppListener(listener);
        }
    }

    /**
     * Set the ad keyword used for requests.
     *
     * @param adKeyword ad keyword
     */
    public void setAdKeyword(String adKeyword){
        // The keyword is kept in baseUrl and applied in loadAd only when it is not blank.
        this.baseUrl = adKeyword;
    }

    /**
     * Set ad size.
     *
     * @param interstitialAdSize ad size
     */
    public void setInterstitialAdSize(FullscreenAdSize interstitialAdSize){
        this.adSize = interstitialAdSize;
    }

    /**
     * Set listener of various interstitial's events.
     *
     * @param listener listener of connected to this object
     */
    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Request interstitial ad. This will only start ad download.
     * Call {@link #display()} after receiving {@link InterstitialAdListener#onAdReady()} event to display the ad.
     *
     * @param adRequest Ad request object
     */
    @Override
    public void requestAd(AdRequest adRequest) {
        // Public requests never use admin mode.
        loadAd(adRequest, false);
    }

    @Override
    void loadAd(final AdRequest adRequest, final boolean adminMode) {
        // The SDK state check runs in the background; onResult then does the view work.
        new BackgroundTasks().fetchAsync(new BackgroundTasks.ResultProvider<Boolean>() {
            @Override
            public Boolean compute() {
                return VerveAdSDK.isInitialized(context) && !VerveAdSDK.isOn(context);
            }

            @Override
            public void onResult(@Nullable Boolean isOffOrNotInitialized) {
                // A null result counts as available, so the request proceeds.
                if(isOffOrNotInitialized != null ? isOffOrNotInitialized : false) {
                    VerveLog.error(context.getString(R.string.error_functionality_not_available_sdk_off));
                    if(listener != null) {
                        listener.onAdFailed(new AdError(AdError.Error.INVALID_REQUEST, null));
                    }
                } else {
                    // Fails with INVALID_REQUEST, creating no view, unless context is the current
                    // activity.
                    if(!InterstitialAd.this.isCurrentActivity(context)) {
                        if(listener != null) {
                            listener.onAdFailed(new AdError(AdError.Error.INVALID_REQUEST, null));
                        }
                        return;
                    }

                    // The view is created once and reused by later loads. Listeners stored before
                    // creation are applied to it here.
                    if(adData == null) {
                        adData = verveApi == null ? new InterstitialAdView(context) : new InterstitialAdView(context, verveApi);
                        adData.setId(R.id.interstitial_ad_view);
                        if(mraidListener != null) {
                            adData.setMraidListener(mraidListener);
                        }
                        if(onLeaveAppListener != null) {
                            adData.setOnLeaveAppListener(onLeaveAppListener);
                        }
                    }

                    if(!AdUtils.isBlank(baseUrl)){
                        adData.setAdKeyword(baseUrl);
                    }
                    // scheme can be null
                    adData.setScheme(requestUrl);
                    // custom query can be null
                    adData.setCustomQuery(customQuery);
                    adData.setFullscreenAdSize(adSize);

                    InterstitialAd.this.adminMode = adminMode;

                    // Each load gets a fresh event listener, which replaces the previous one on
                    // the reused view.
                    adListener = new InterstitialEventListener();
                    adData.setAdListener(adListener);
                    adData.setCloseListener(adListener);

                    // In the normal path lastAdView is set before the request. In admin mode it is
                    // set only after the reflective call succeeds.
                    if(!adminMode) {
                        InterstitialAd.lastAdView = new WeakReference<InterstitialAdView>(adData);
                        adData.requestAd(adRequest);
                    } else {
                        // Admin mode calls requestAd(AdRequest, boolean) by reflection. An
                        // exception here ends the load with no listener call.
                        try {
                            Method requestAd =  findRequestMethod(adData.getClass(), "requestAd");
                            requestAd.setAccessible(true);
                            requestAd.invoke(adData, adRequest, adminMode);
                            InterstitialAd.lastAdView = new WeakReference<InterstitialAdView>(adData);
                        } catch(Exception e) {}
                    }
                }
            }
        });
    }

    /**
     * Walks from cls up to Object for a declared method with this name and (AdRequest, boolean)
     * parameters, so inherited non-public methods are found. When none exists,
     * NoSuchMethodException is thrown.
     */
    private static Method findRequestMethod(Class<?> cls, String methodName) throws NoSuchMethodException {
        try {
            return cls.getDeclaredMethod(methodName, new Class[] {AdRequest.class, boolean.class});
        } catch (NoSuchMethodException e) {
            if(cls == Object.class) {
                throw new NoSuchMethodException();
            }
            return findRequestMethod(cls.getSuperclass(), methodName);
        }
    }

    /**
     * Checks whether an ad has been received and is ready to be shown.
     *
     * @return true if ad ready for show and false if not.
     */
    public boolean isAdReady(){
        // adData stays null until a load reaches view creation. Before that, this logs a warning
        // and returns false.
        if(adData != null) {
            return adData.isPageFinished();
        }
        VerveLog.warn("Invalid API usage. The \"isAdReady\" method should only be called after requesting an Interstitial Ad and prior to it being displayed. This method is used to check whether an Ad has been received and is ready to be shown.");
        return false;
    }

    /**
     * Display interstitial. Must call only if {@link InterstitialAdListener#onAdReady()} is triggered.
     */
    public void display() {
        // Throws whenever adData is null, i.e. before any load has created the view.
        if(adData == null) {
            throw new IllegalStateException("Ad was already displayed. Make a new request");
        }

        // AdActivity is started only when the view has no parent. An attached view just receives
        // the visibility event.
        if(adData.getParent() == null) {
            Intent intent = AdActivity.createIntent(context, ComponentNames.adActivityName, null, false);
            intent.putExtra("InterstitialAdminMode", adminMode);
            context.startActivity(intent);
        }
        // MRAID visibility is reported as VISIBLE on every display call, whether or not an
        // activity was started.
        MraidController mraidBridge = adData.getMraidBridge();
        if (mraidBridge != null) {
            mraidBridge.onVisibilityChanged(View.VISIBLE);
        }

    }

    @Nullable
    public Context getContext(){
        return context;
    }

    /**
     * Cancels any pending request and releases the resources of the ad view.
     */
    public void cleanUp() {
        if(adData != null) {
            adData.cancelAdRequest();
            adData.releaseResources();
        }
        // Replaced by an empty reference, so lastAdView.get() returns null afterwards.
        InterstitialAd.lastAdView = new WeakReference<InterstitialAdView>(null);
    }

    /**
     * Static, so all InterstitialAd instances share it and it tracks the last view any of them
     * requested. Weak, so it does not keep that view alive.
     */
    static WeakReference<InterstitialAdView> lastAdView;
}
