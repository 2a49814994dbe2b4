package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * A common class for the Verve DFP custom events to extract common functionality
 */
@Keep
class VerveDFPCustomEvent {
    /**
     * Validates the context for the ad object. DFP ads must be initialized with the context of an activity.
     */
    protected void validateActivity(Context context) {
        // A null context also fails instanceof. Either way this throws instead of logging, so
        // callers must expect IllegalArgumentException.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("The PublisherAdView must use the context of the Activity!");
        }
    }

    /**
     * Extracts the additional parameters sent from DFP.
     * <p>The additional parameters for a DFP ad must be provided as a DFPExtras object.</p>
     */
    protected DFPExtras getAndValidateExtras(Context context, String tag, boolean parameterAvailable, Bundle extras) {
        DFPExtras myExtras = null;

        if (extras != null) {
            // The bundle needs this class loader to unmarshal a DFPExtras. It must be set before
            // getParcelable.
            extras.setClassLoader(DFPExtras.class.getClassLoader());
            myExtras = extras.getParcelable("Verve Ad Network");
        }

        if (myExtras == null) {
            // The missing-extras note is logged only when no parameter was supplied. A fresh
            // DFPExtras is used in both cases.
            if (!parameterAvailable) {
                VerveLog.info(context.getString(R.string.info_mediation_extrasVerveMissing, tag));
            }

            myExtras = new DFPExtras();
        }

        if (myExtras.getCategory() == null) {
            // A missing category defaults to NEWS_AND_INFORMATION and is logged.
            myExtras.setCategory(Category.NEWS_AND_INFORMATION);
            VerveLog.info(context.getString(R.string.info_mediation_categoryNotSet, tag));
        }

        return myExtras;
    }

    /**
     * Validates the partner keyword.
     * <p>If it is empty, we try to extract it from the additional parameters.</p>
     */
    protected String getAndValidatePartnerKeyword(Context context, String tag, String partnerKeyword, DFPExtras extras) {
        if (TextUtils.isEmpty(partnerKeyword)) {
            VerveLog.info(context.getString(R.string.info_dfp_partnerKeywordEmpty, tag));
            // the given partner keyword is empty, get it in other ways
            partnerKeyword = AdUtils.getDfpPartnerKeyword(context, tag, extras);

            // if we can't find it here, we can't continue
            if (TextUtils.isEmpty(partnerKeyword)) {
                // Returns null, not an empty string, when no keyword is found. A non-empty keyword
                // passed in is returned unchanged, without consulting the extras.
                return null;
            }
        }

        return partnerKeyword;
    }
}
