/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.internal.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK's background service component; the app enables or disables it. Monitoring itself runs
 * in PlaceManager, so the service only has to exist.
 */
public class GimbalService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
