package com.garrotor.advert.appinfo;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garrotor.advert.PartnerKeywordProvider;

public class AppInfoReporter {

    /**
     * Collects application details and posts them.
     *
     * @param context application or activity context
     * @param targetUI target UI in which to post information (currently the only supported option is 0)
     * @param callback call back for reporting post results
     */
    public static void send(@NonNull final Context context, int targetUI, @NonNull SendCallback callback) {
        // Only targetUI 0 does anything. Any other value returns without calling the callback.
        switch (targetUI) {
            case 0:
                String keyword = PartnerKeywordProvider.getPartnerKeyword(context);
                AppInfoUploader dataUploader = new AppInfoUploader(context, keyword);
                AppInfoCollector payloadCollector =
                        new AppInfoCollector(context, SdkReflector.getSdkConfig().getAppInfoConfig().filter);
                boolean result = dataUploader.upload(payloadCollector, callback);
                // A task that could not be started is reported synchronously as failure. Otherwise
                // the result arrives later through the task.
                if (!result) {
                    callback.onResult(false);
                }
                break;
        }
    }
}
