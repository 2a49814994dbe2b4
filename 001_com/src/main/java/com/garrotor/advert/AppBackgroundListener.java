package com.garrotor.advert;

import android.app.Activity;

/**
 * Told by AppBackgroundTracker when the app goes to the background (null) or comes back (the
 * resumed activity).
 */
interface AppBackgroundListener {
    void onAppBackgroundStateChanged(Activity activity);
}
