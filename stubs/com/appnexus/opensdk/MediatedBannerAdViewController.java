/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

public class MediatedBannerAdViewController extends MediatedAdViewController {
    public MediatedBannerAdViewController(AdView adView) {
        super(adView);
    }
}
