/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

public class MediatedInterstitialAdViewController extends MediatedAdViewController {
    public MediatedInterstitialAdViewController(AdView adView) {
        super(adView);
    }

    /**
     * The interstitial was closed.
     */
    public void onAdCollapsed() {
        if (adView.getAdListener() != null) {
            adView.getAdListener().onAdCollapsed(adView);
        }
    }
}
