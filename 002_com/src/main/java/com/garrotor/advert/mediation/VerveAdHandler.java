package com.garrotor.advert.mediation;

/**
 * An activity that hosts mediated ads and tells a custom event of its pause and resume.
 */
public interface VerveAdHandler {
  /**
   * @param listener the listener told of the activity's pause and resume, or null to stop telling it
   */
  void setVerveActivityListener(VerveActivityListener listener);
}
