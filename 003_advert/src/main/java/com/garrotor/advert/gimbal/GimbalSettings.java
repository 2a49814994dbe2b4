package com.garrotor.advert.gimbal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.PrefsHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * These are the basic settings for working a Gimbal integration
 */
public class GimbalSettings {

    private static final String PREFS_NAME = "verveapi_gimbal";
    private static final String KEY_ENABLED = "GeofenceSettings.GimbalEnabled";
    private static final String KEY_API_KEY = "GeofenceSettings.GimbalAPI_KEY";
    public static final String GIMBAL_RES_API_KEY = "verve_sdk_gimbal_api_key";
    private static final String GIMBAL_RES_PROJECT_NUMBER = "verve_sdk_gimbal_google_proj_number";
    private static final String KEY_PROJECT_NUMBER = "GeofenceSettings.GimbalGoogleAPI_Number";

    /**
     * Allows enabling or disabling the entire Gimbal integration.
     * @param isEnabled True allows integration to work, if the stored Gimbal API key is not empty
     */
    private static void setGimbalEnabled(Context context, boolean isEnabled) {
        // Stores only the flag. isGimbalEnabledFromApp also needs a non-empty stored API key.
        PrefsHelper.putBoolean(context, PREFS_NAME, KEY_ENABLED, isEnabled);
    }

    /**
     * Whether the entire Gimbal integration is enabled or disabled
     * @return True if the entire app can use Gimbal, false otherwise.
     */
    public static boolean isGimbalEnabled(Context context) {
        // BLE support is checked first and overrides every other source.
        if (!BluetoothUtils.isBLESupported(context)) {
            Logger.logInfo("BLE is not supported on device");
            return false;
        }

        String gimbalKey = Utils.getResString(context, GIMBAL_RES_API_KEY);

        // A non-empty resource key enables Gimbal without consulting stored settings.
        if(!TextUtils.isEmpty(gimbalKey)) {
            return true;
        }

        //we didnt get res param with api key. let's try stored response
        ConfigLoader request = new ConfigLoader();
        ConfigSet storedConfiguration = request.getCachedConfig(context);
        // Once a stored configuration exists, its proximity flag decides alone and the preferences
        // below are never read.
        if(storedConfiguration != null){
            //check if proximity enabled
            return storedConfiguration.getGimbalConfig().isProximity();
        }

        //let's check the old app way
        return isGimbalEnabledFromApp(context);
    }

    /**
     * Whether the entire Gimbal integration is enabled or disabled based on a value stored in SharedPreferences
     * @return True if the entire app can use Gimbal, false otherwise.
     */
    public static boolean isGimbalEnabledFromApp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Needs both the enabled flag and a non-empty stored key. A missing key reads as "".
        return prefs.getBoolean(KEY_ENABLED, false) && !TextUtils.isEmpty(prefs.getString(KEY_API_KEY, ""));
    }

    /**
     * The global Gimbal application key.
     * @return The unique key for this application.
     */
    public static String getGimbalAPIKey(Context context) {
        //check string res
        String apiKey = Utils.getResString(context, GIMBAL_RES_API_KEY);

        // Lookup order is string resource, then the stored configuration's appid, then
        // preferences. With a stored configuration present, preferences are not read even if its
        // appid is empty.
        if(TextUtils.isEmpty(apiKey)){
            //get it from api
            ConfigLoader request = new ConfigLoader();
            ConfigSet storedConfiguration = request.getCachedConfig(context);
            if(storedConfiguration != null){
                apiKey = storedConfiguration.getGimbalConfig().getAppid();
            }else {
                //get from app way of storing
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // Empty string when nothing was stored.
                apiKey = prefs.getString(KEY_API_KEY, "");
            }
        }
        return apiKey;
    }

    /**
     * Stores the global Gimbal application key.
     * @param gimbalAPIKey The unique key for this application.
     */
    private static void setGimbalAPIKey(Context context, String gimbalAPIKey) {
        PrefsHelper.putString(context, PREFS_NAME, KEY_API_KEY, gimbalAPIKey);
    }


    /**
     * Stores the Google project number used by Gimbal.
     * @param gimbalAPIKey The Google project number.
     */
    private static void setGimbalGoogleProjectApiNumber(Context context, String gimbalAPIKey) {
        PrefsHelper.putString(context, PREFS_NAME, KEY_PROJECT_NUMBER, gimbalAPIKey);
    }

    /**
     * The Google project number used by Gimbal.
     * @return The Google project number, or null when communicate is off in the stored configuration.
     */
    public static String getGimbalGoogleProjectApiNumber(Context context) {
        String resString = Utils.getResString(context, GIMBAL_RES_PROJECT_NUMBER);

        // Same order as the API key. If a stored configuration exists but communicate is off, the
        // resource value is returned unchanged.
        if(TextUtils.isEmpty(resString)){
            ConfigLoader request = new ConfigLoader();
            ConfigSet storedConfiguration = request.getCachedConfig(context);
            if(storedConfiguration != null){
                //check if communicate on
                if(storedConfiguration.getGimbalConfig().isCommunicate()){
                    resString = storedConfiguration.getGimbalConfig().getGprojNum();
                }
            }else {
                //get from app way of storing
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                resString = prefs.getString(KEY_PROJECT_NUMBER, "");
            }
        }

        return resString;
    }
}
