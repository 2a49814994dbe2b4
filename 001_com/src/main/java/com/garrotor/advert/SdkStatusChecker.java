package com.garrotor.advert;

import android.text.TextUtils;

public class SdkStatusChecker {

  /**
   * True when the SDK instance is unavailable, or when it has no top activity and no permission
   * request in progress.
   */
  public static boolean isUnconfigured() {
    boolean unconfigured = true;
    try {
      VerveAdSDK sdk = VerveAdSDK.instance();
      unconfigured = TextUtils.isEmpty(sdk.getTopActivityName()) && !sdk.isPermissionRequestInProgress();
    } catch (Exception e) {
    }
    return unconfigured;
  }
}
