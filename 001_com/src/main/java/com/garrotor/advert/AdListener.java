package com.garrotor.advert;

/**
 * Receives the outcome of an ad request and the end of the ad page load. The request callbacks
 * run on the main thread; exactly one of onAdLoaded, onNoAdReturned and onAdError ends a request.
 */
public interface AdListener {

    /**
     * An ad was received and parsed.
     *
     * @param adResponse the response holding the ad
     */
    void onAdLoaded(AdResponse adResponse);

    /**
     * The request failed.
     *
     * @param error what went wrong
     */
    void onAdError(AdError error);

    /**
     * The server answered without an ad.
     *
     * @param adResponse the empty response, with its tracking parameters if any
     */
    void onNoAdReturned(AdResponse adResponse);

    /**
     * The web view finished loading the ad page.
     */
    void onAdPageFinished();
}
