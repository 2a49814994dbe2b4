package com.garrotor.advert;

/**
 * Told when a click on an ad opens another application (browser, store, dialer...).
 */
public interface OnLeaveApplicationListener {

    void onLeaveApplication();
}
