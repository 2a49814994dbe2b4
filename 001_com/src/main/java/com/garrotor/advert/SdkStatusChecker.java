package com.garrotor.advert;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.advert.prefs.PayloadManagerSettings;
import com.garrotor.advert.prefs.PrefsStore;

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

  /**
   * True while no data job has run yet (none has a last run time stored), or when there is no
   * settings store.
   */
  public static boolean areSettingsEmpty() {
    Context context = VerveAdSDK.getContext();
    PrefsStore store = VerveAdSDK.getSettingsStore(context);
    if (store == null) {
      return true;
    }
    PayloadManagerSettings settings = store.getPayloadManagerSettings(context);
    for (Integer jobId : AdJobScheduler.getAdJobIds()) {
      if (settings.getLastEventTime(jobId) != -1L) {
        return false;
      }
    }
    return true;
  }
}
