/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

/**
 * Takes a mediated ad's result for one request and passes it to the ad view's listener. Only the
 * first result counts; later ones are dropped.
 */
public abstract class MediatedAdViewController {
    protected final AdView adView;
    private boolean finished;

    protected MediatedAdViewController(AdView adView) {
        this.adView = adView;
    }

    public void onAdLoaded() {
        if (finish() && adView.getAdListener() != null) {
            adView.getAdListener().onAdLoaded(adView);
        }
    }

    public void onAdFailed(ResultCode reason) {
        if (finish() && adView.getAdListener() != null) {
            adView.getAdListener().onAdRequestFailed(adView, reason);
        }
    }

    private synchronized boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }
}
