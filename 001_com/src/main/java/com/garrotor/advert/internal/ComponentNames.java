/*
 * Holds the fully qualified class names of the SDK's interstitial, splash and browser activities
 * and its action receiver, taken from the classes themselves so renames stay in step.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.InterstitialActivity;
import com.garrotor.advert.SplashAdActivity;
import com.garrotor.advert.internal.video.ActionReceiver;

public class ComponentNames {
	public final static String adActivityName = InterstitialActivity.class.getName();
	public final static String splashActivityName = SplashAdActivity.class.getName();
	public final static String browserActivityName = BrowserActivity.class.getName();
	public final static String actionReceiverName = ActionReceiver.class.getName();
}
