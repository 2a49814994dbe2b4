/*
 * Reports device settings for the "settings" section: time zone, location services state, display
 * language, system proxy, storage permission, location permission level, region and the languages
 * of enabled keyboards. Each item except the keyboard languages is "N/A" when its SettingsFlags
 * getter returns false. Keyboard languages are gathered whenever the input method service is
 * available.
 */
package com.garrotor.advert.collector;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.config.DailyConfig;
import com.garrotor.advert.config.SettingsFlags;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.permissions.PermissionUtils;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

class SettingsCollector extends Collector<SettingsFlags> {
    /**
     * One lock shared by every instance of this collector, handed to the base class through
     * getLock.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    SettingsCollector() {
    }

    SettingsCollector(Context context, long sessionId, SettingsFlags config) {
        super(context, sessionId, config);
    }

    @Override
    protected String getName() {
        return "settings";
    }

    @Override
    protected DataPayload createPayload() {
        SettingsPayload payloadInst = new SettingsPayload(sessionId);
        payloadInst.timezone = config.getTimezone() ? getTimeZoneId() : "N/A";
        // The nested ternary yields 1, 0 or "N/A", which String.valueOf turns into "1", "0" or
        // "N/A".
        payloadInst.locationEnabled = String.valueOf(config.getLocationEnabledGlobal() ? isLocationEnabled(context) ? 1 : 0 : "N/A");
        payloadInst.language = config.getLanguage() ? Locale.getDefault().getDisplayLanguage() : "N/A";
        payloadInst.proxy = config.getProxy() ? String.valueOf(AdUtils.hasSystemProxy() ? 1 : 0) : "N/A";
        payloadInst.externalStorage = config.getExternalStorage() ? String.valueOf(PermissionUtils.hasStoragePermission(context) ? 1 : 0) : "N/A";

        // Fine location is checked first, so an app holding both location permissions reports "2";
        // coarse only gives "1", and neither gives "0".
        String fineLocation = "0";
        if (PermissionUtils.hasFineLocation(context)) {
            fineLocation = "2";
        } else if (PermissionUtils.hasCoarseLocation(context)) {
            fineLocation = "1";
        }
        payloadInst.fineLocation = config.getFineLocation() ? fineLocation : "N/A";

        payloadInst.region = "N/A";
        if (config.getRegion()) {
            try {
                // getISO3Country throws MissingResourceException when no three-letter code is
                // known. In that case the two-letter country code is used instead, such as "US" in
                // place of "USA".
                payloadInst.region = Locale.getDefault().getISO3Country();
            } catch (Exception ignored) {
                payloadInst.region = Locale.getDefault().getCountry();
            }
        }

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            String locale = null;
            // Every enabled subtype of every enabled input method is visited, including implicitly
            // enabled subtypes (the true argument). From Android N onward the language tag is
            // read; earlier versions use the locale string.
            for (InputMethodInfo inputMethod : inputMethodManager.getEnabledInputMethodList()) {
                for (InputMethodSubtype inputMethodSubtype : inputMethodManager.getEnabledInputMethodSubtypeList(inputMethod, true)) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            locale = new Locale(inputMethodSubtype.getLanguageTag()).getLanguage();
                        } else {
                            locale = new Locale(inputMethodSubtype.getLocale()).getLanguage();
                        }

                        if (!TextUtils.isEmpty(locale)) {
                            payloadInst.languages.add(locale);
                        }
                    } catch (Exception ignored) {
                        //a subtype whose locale cannot be read is skipped without failing the rest of the settings collection
                    }
                }
            }
        }

        return payloadInst;
    }

    @Override
    Class getIntervalConfigClass() {
        return DailyConfig.class;
    }

    @Override
    Class getSectionClass() {
        return SettingsFlags.class;
    }

    @Override
    String getKey() {
        return "bfdgydsaf89";
    }

    @Override
    protected ReentrantLock getLock() {
        return lock;
    }

    @VisibleForTesting
    String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    @VisibleForTesting
    boolean isLocationEnabled(Context context) {
        // Before KitKat, location counts as enabled when the allowed-providers string is
        // non-empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        } else {
            // From KitKat, LOCATION_MODE is read. A failed read leaves 0, which equals
            // LOCATION_MODE_OFF and therefore reports location as disabled.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Exception ignored) {

            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    @Override
    public int getType() {
        return 2002;
    }
}
