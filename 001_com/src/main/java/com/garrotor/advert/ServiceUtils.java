/*
 * Static helpers that start a service with a signature extra and that store and read the partner
 * keyword. Storing writes both to settings and to the SDK's in-memory copy. The two keyword
 * methods share the class lock, so they never run at the same time.
 */
package com.garrotor.advert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.PrefsStore;

public class ServiceUtils {

    /**
     * Returns true only when tracking is not restricted and startService returned a component. Any
     * exception counts as failure.
     */
    public static boolean startServiceSigned(Context context, String signature, Intent intent) {
        if (AdUtils.isTrackingRestricted(context))
            return false;

        ComponentName name = null;
        try {
            intent.putExtra("sign", signature);

            name = context.getApplicationContext().startService(intent);
        } catch (Exception e) {
        }

        return name != null;
    }

    @Keep
    @WorkerThread
    static synchronized void storePartnerKeyword(@NonNull Context context, String partnerKeyword) {
        // Blank keywords are ignored, so stored and in-memory values stay as they were.
        if (AdUtils.isBlank(partnerKeyword)) {
            return;
        }

        PrefsStore prefs = VerveAdSDK.getSettingsStore(context);
        if (prefs != null) {
            // commit writes synchronously, which is why this method is marked for a worker thread.
            prefs.getKeywordSettings(context).edit(context).setPartnerKeyword(partnerKeyword).commit();
        }

        VerveAdSDK.setPartnerKeyword(partnerKeyword);
    }

    // in-memory keyword first, then stored settings, then manifest meta-data
    @Nullable
    public static synchronized String getStoredPartnerKeyword(@NonNull Context context) {
        String partnerKeyword = VerveAdSDK.getPartnerKeyword();
        if (partnerKeyword != null) {
            return partnerKeyword;
        }

        PrefsStore prefs = VerveAdSDK.getSettingsStore(context);
        partnerKeyword = prefs != null ? prefs.getKeywordSettings(context).getPartnerKeyword() : null;

        if (TextUtils.isEmpty(partnerKeyword)) {
            // Used only when neither memory nor settings hold a non-empty keyword, and it may
            // still return null.
            partnerKeyword = AdUtils.readMetaString(context, "verve_sdk_partner_keyword");
        }

        return partnerKeyword;
    }
}
