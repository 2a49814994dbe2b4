/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

import android.app.Activity;
import android.view.View;

/**
 * A mediated banner: named by class on the AppNexus server; returns the view to show and reports
 * the result to the controller.
 */
public interface MediatedBannerAdView extends MediatedAdView {
    View requestAd(MediatedBannerAdViewController controller, Activity activity, String parameter, String uid,
                   int width, int height, TargetingParameters targetingParameters);
}
