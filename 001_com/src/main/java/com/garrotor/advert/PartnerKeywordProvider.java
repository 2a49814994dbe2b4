package com.garrotor.advert;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.PrefsStore;

public class PartnerKeywordProvider {

  /**
   * Lookup order: the in-memory keyword, then the stored result key, then the
   * "verve_sdk_partner_keyword" manifest meta-data. Only null falls through from the first step, and the
   * result may be null.
   */
  @Nullable
  public static synchronized String getPartnerKeyword(@NonNull Context context) {
    String partnerKeyword = VerveAdSDK.getPartnerKeyword();

    if (partnerKeyword == null) {
      PrefsStore store = VerveAdSDK.getSettingsStore(context);
      if(store != null) {
       partnerKeyword = store.getConfigRequestSettings(context).getResultKey();
      }
      if (TextUtils.isEmpty(partnerKeyword)) {
        partnerKeyword = AdUtils.readMetaString(context, "verve_sdk_partner_keyword");
      }
    }

    return partnerKeyword;
  }

}
