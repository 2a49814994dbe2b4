/*
 * Whenever it receives a broadcast, re-checks whether the geofence background service should run
 * and starts or stops it.
 */
package com.garrotor.advert.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        GeofenceUtils.startOrStopGeofenceBackgroundService(context);

    }

}
