package com.garrotor.advert;

import android.content.Context;

/**
 * An {@link AdLoader} encapsulates a way to load an ad.
 * @param <T> The type of data this ad loader manages.
 */
abstract class AdLoader<T>  extends AdViewBase implements CustomOptions {

    final VerveAdApi verveApi;
    String baseUrl;
    String requestUrl;
    T adData;
    String customQuery;

    /**
     * Subclasses implement the actual loading. requestAd is the public entry point.
     */
    abstract void loadAd(AdRequest request, boolean forMeasurements);

    public abstract void requestAd(AdRequest request);

    AdLoader(Context context, VerveAdApi verveApi) {
        super(context);
        this.verveApi = verveApi;
    }

    @Override
    public void setScheme(String scheme) {}

    /**
     * Unlike the base class, the query is kept for subclasses. The scheme is still ignored.
     */
    @Override
    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }
}
