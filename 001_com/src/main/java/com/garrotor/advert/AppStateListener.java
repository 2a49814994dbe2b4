package com.garrotor.advert;

import android.app.Activity;

/**
 * Told by VerveAdSDK when the application comes to the foreground.
 */
interface AppStateListener {

    /**
     * @param activity           the activity in front
     * @param canShowSplashImage true when the app is starting, so a splash image may be shown
     */
    void onAppStateChanged(Activity activity, boolean canShowSplashImage);
}
