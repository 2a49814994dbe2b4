/*
 * Maps visibility tracking start and stop onto the controller's ad view. It reads the view through
 * the controller's weak reference on each call and does nothing once the view has been collected.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.AdView;

class AdViewLooperListener implements AdBridgeController.VisibilityListener {

    final AdBridgeController controller;

    AdViewLooperListener(AdBridgeController controller) {
        this.controller = controller;
    }

    @Override
    public void startVisibilityTracking() {
        if (controller.adViewRef != null) {
            AdView a = controller.adViewRef.get();
            if (a != null) {
                a.startVisibilityLooper();
            }
        }
    }

    @Override
    public void stopVisibilityTracking() {
        if (controller.adViewRef != null) {
            AdView a = controller.adViewRef.get();
            if (a != null) {
                a.stopVisibilityLooper();
            }
        }
    }
}
