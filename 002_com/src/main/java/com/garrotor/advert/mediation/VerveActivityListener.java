package com.garrotor.advert.mediation;

/**
 * Defines methods to forward Activity messages to the VerveCustomEventBanner object.
 */
public interface VerveActivityListener {
  /**
   * onPause method called when the activity is paused
   */
  public void onPause();
  /**
   * onResume method called when the activity is resumed
   */
  public void onResume();
}
