/*
 * Builds the targeting extras and the partner keyword that mediation adapters pass on, filling in
 * defaults and logging info notes when inputs are missing. The AppNexusExtras returned by
 * getAndValidateExtras can then be passed to getAndValidatePartnerKeyword, which uses it as the
 * fallback source for a keyword.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.text.TextUtils;

import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

class ExtrasValidator {

    AppNexusExtras getAndValidateExtras(Context context, String className,
            boolean verveExtrasAvailable, TargetingParameters targetingParameters) {
        AppNexusExtras extras = new AppNexusExtras();

        if (targetingParameters != null) {
            extras.importTargetingParameters(targetingParameters);
        }

        // The missing-extras note is logged only when there are no targeting parameters and no
        // other extras either. A parameters object that is present but empty skips the note.
        if (targetingParameters == null && !verveExtrasAvailable) {
            VerveLog.info(context.getString(R.string.info_mediation_extrasVerveMissing, className));
        }

        // Whenever nothing was imported, the category falls back to NEWS_AND_INFORMATION.
        if (extras.getCategory() == null) {
            extras.setCategory(Category.NEWS_AND_INFORMATION);
            VerveLog.info(context.getString(R.string.info_mediation_categoryNotSet, className));
        }

        return extras;
    }

    String getAndValidatePartnerKeyword(Context context, String className,
            String partnerKeyword, AppNexusExtras extras) {

        String localPartnerKeyword = partnerKeyword;
        if (TextUtils.isEmpty(localPartnerKeyword)) {
            VerveLog.info(context.getString(R.string.info_appNexus_partnerKeywordEmpty, className));
            localPartnerKeyword = AdUtils.getAppNexusPartnerKeyword(context, className, extras);
            if (TextUtils.isEmpty(localPartnerKeyword)) {
                // Null, not an empty string, tells the caller that neither the argument nor the
                // fallback gave a keyword.
                return null;
            }
        }
        return localPartnerKeyword;
    }
}
