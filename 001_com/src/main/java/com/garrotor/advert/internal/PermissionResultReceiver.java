package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;

/**
 * Resumes a parked share when the permission result arrives. With permission the image is
 * downloaded first; without it the share runs with no image.
 */
class PermissionResultReceiver extends AdBridgeController.ShareRequest {
    final AdBridgeController controller;

    PermissionResultReceiver(AdBridgeController ac) {
        ac.super();
        this.controller = ac;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
        // Only code 60003, the one share uses, is acted on, but any broadcast unregisters the
        // receiver.
        if (requestCode == 60003) {
            boolean b = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
            if (b) {
                // The user accepted the permission.
                controller.jsBridge.handleDownload(service, text, url, imageUrl, callbackId);
            } else {
                // The user denied the permission, we'll show no image.
                controller.jsBridge.runShareIntent(service, text, url, null, callbackId);
            }
        }
        // Regardless of character of result, we unregister so we do not get additional events from broadcaster.
        controller.unregisterPermissionReceiver();
    }
}
