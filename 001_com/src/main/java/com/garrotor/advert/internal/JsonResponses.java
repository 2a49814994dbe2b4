package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Size;
import com.garrotor.advert.location.LocationService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponses {

    /**
     * <p>
     * Returns a {@link Size} as a JSON object.
     * </p>
     *
     * @param size size to convert
     * @return json representation of the size
     */
    @Nullable
    static String sizeToJson(@Nullable Size size) {
        String result;
        // Null for a null size, and also when serialisation fails.
        if (size != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("width", size.getWidth());
                jsonObject.put("height", size.getHeight());
                result = jsonObject.toString();
            } catch (JSONException jsonException) {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * <p>
     * Returns a JSON object representing the visibility of a creative.
     * </p>
     *
     * <p>
     * The JSON object will always have a "state" key with a value of "visible" or "hidden".
     * </p>
     *
     * @param visible True true if visible, otherwise false
     * @return json representation of the visibility.
     */
    @Nullable
    static String visibilityToJson(boolean visible) {
        String result;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("state", visible ? "visible" : "hidden");
            result = jsonObject.toString();
        } catch (JSONException jsonException) {
            result = null;
        }
        return result;
    }

    /**
     * <p>
     * Returns a success JSON object from the userLocation call.
     * </p>
     *
     * <p>
     * The JSON object will always have the following keys
     * <ul>
     * <li>latitude - (Double) the user's latitude</li>
     * <li>longitude - (Double) the user's longitude</li>
     * <li>accuracy - (Double) the accuracy</li>
     * <li>overridden - (Boolean) true if the user provided the latitude and longitude for the ad
     * request, otherwise false</li>
     * <li>success - (Boolean) true for a successful response</li>
     * </ul>
     * </p>
     * @param context
     * @param request the ad request that the ad is using.
     * @return JSON representation of the successful userLocation call.
     */
    public static String getLocationJson(Context context, @Nullable AdRequest request) {
        String result;
        Location location = LocationService.getLastKnownLocation(context);
        boolean overridden = false;
        if (request != null && request.getLocation() != null) {
            // The request's location replaces the last known one only when it was set explicitly
            // or nothing else is known. overridden reports request.locationOverridden.
            if (request.locationOverridden || location == null) {
                overridden = request.locationOverridden;
                location = request.getLocation();
            }
        }
        if (location != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("success", true);
                // JSONObject.put rejects NaN or infinite doubles; that exception ends in an error
                // response.
                jsonObject.put("latitude", location.getLatitude());
                jsonObject.put("longitude", location.getLongitude());
                // Rounds to six decimals via %f, so 12.3456789 becomes 12.345679. Locale.ENGLISH
                // keeps '.' as the separator, which parseDouble needs.
                double accuracy = Double.parseDouble(String.format(Locale.ENGLISH,"%f", location.getAccuracy()));
                jsonObject.put("accuracy", accuracy);
                jsonObject.put("overridden", overridden);
                result = jsonObject.toString();
            } catch (JSONException | NullPointerException jsonException) {
                result = errorJson(jsonException.getMessage());
            }
        } else {
            result = errorJson("No location available");
        }
        return result;
    }

    /**
     * <p>
     * Returns a success JSON object from the getScrollData call.
     * </p>
     *
     * <p>
     * The JSON configuration is as follows:
     * {
     *     scrollView: {
     *          frame: {x: 0, y: 0, width: 320.0, height: 50.0 },
     *          contentSize: {width: 840, height: 50.0},
     *          offset: {x: 100, y: 0}
     *     },
     *     adView: {
     *          frame: {x: 0, y: 0, width: 50, height: 50 }
     *     }
     * }
     * </p>
     * @param sv scroll view position
     * @param ss scroll view size
     * @param cs scroll view content size
     * @param so scroll view offset
     * @param av ad view position
     * @param as ad view size
     * @param adViewOnScreen true if the ad view is on screen
     * @return JSON object to send back for a scroll data call, or an empty string on failure
     */
    static String buildPositionJson(@NonNull Point sv, @NonNull Size ss, @NonNull Size cs, @NonNull Point so, @Nullable Point av, @Nullable Size as, boolean adViewOnScreen) {
        String result = "";
        JSONObject response = new JSONObject();
        try {
            final JSONObject scrollView = new JSONObject();
            final JSONObject scrollViewFrame = new JSONObject();
            scrollViewFrame.put("x", sv.x);
            scrollViewFrame.put("y", sv.y);
            scrollViewFrame.put("width", ss.getWidth());
            scrollViewFrame.put("height", ss.getHeight());
            scrollView.put("frame", scrollViewFrame);
            final JSONObject scrollViewContentSize = new JSONObject();
            scrollViewContentSize.put("width", cs.getWidth());
            scrollViewContentSize.put("height", cs.getHeight());
            scrollView.put("contentSize", scrollViewContentSize);


            final JSONObject scrollViewOffset = new JSONObject();
            scrollViewOffset.put("x", so.x);
            scrollViewOffset.put("y", so.y);
            scrollView.put("offset", scrollViewOffset);
            scrollView.put("contentSize", scrollViewContentSize);

            final JSONObject adView = new JSONObject();
            final JSONObject adViewFrame = new JSONObject();
            // adView is present when on screen, with a zero frame if either position or size is
            // missing, or when off screen with neither known. Off screen with a known position or
            // size leaves adView out entirely.
            if (adViewOnScreen) {
                if(av!=null && as!=null) {
                    adViewFrame.put("x", av.x);
                    adViewFrame.put("y", av.y);
                    adViewFrame.put("width", as.getWidth());
                    adViewFrame.put("height", as.getHeight());
                }else {
                    //no position or size known, report an empty frame
                    adViewFrame.put("x", 0);
                    adViewFrame.put("y", 0);
                    adViewFrame.put("width", 0);
                    adViewFrame.put("height", 0);
                }
                adView.put("frame", adViewFrame);
                response.put("adView", adView);
            }else if (av==null && as==null){
                //not on screen and no frame known, report an empty frame
                adViewFrame.put("x", 0);
                adViewFrame.put("y", 0);
                adViewFrame.put("width", 0);
                adViewFrame.put("height", 0);
                adView.put("frame", adViewFrame);
                response.put("adView", adView);
            }

            response.put("scrollView", scrollView);

            result = response.toString();
        } catch (JSONException exception) {
            // an empty string is returned on failure
        }
        return result;
    }

    /**
     * <p>
     * Returns a success JSON object from the getDeviceAttributes call.
     * </p>
     * @param volume The media volume
     * @param darkInterfaceStyle true if dark interface style is enabled.
     * @return JSON object as a string
     */
    static String deviceAttributesJson(float volume, boolean darkInterfaceStyle) {
        String result;
        JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            JSONObject deviceObject = new JSONObject();
            // Two decimals, so 0.666 becomes 0.67; Locale.ENGLISH keeps '.' for parseDouble. A NaN
            // volume parses back, but put rejects it and an error response is returned.
            double reportedVolume = Double.parseDouble(String.format(Locale.ENGLISH,"%.2f",volume));
            deviceObject.put("volume", reportedVolume);
            JSONObject settingsObject = new JSONObject();
            settingsObject.put("appearance", darkInterfaceStyle ? "dark" : "light");
            deviceObject.put("settings", settingsObject);
            response.put("deviceAttributes", deviceObject);
            result = response.toString();
        } catch (JSONException | NumberFormatException exception) {
            result = errorJson(exception.getMessage());
        }
        return result;
    }

    /**
    * <p>
    * Returns a device settings json object.
    * </p>
    * @param volume The media volume
    * @param darkInterfaceStyle true if dark interface style is enabled.
    * @return JSON object as a string
    */
    static String settingsJson(float volume, boolean darkInterfaceStyle) {
        String result;
        JSONObject response = new JSONObject();
        try {
            // Same rounding as deviceAttributesJson, but without the success wrapper.
            double reportedVolume = Double.parseDouble(String.format(Locale.ENGLISH,"%.2f",volume));
            response.put("volume", reportedVolume);
            JSONObject settingsObject = new JSONObject();
            settingsObject.put("appearance", darkInterfaceStyle ? "dark" : "light");
            response.put("settings", settingsObject);
            result = response.toString();
        } catch (JSONException | NumberFormatException exception) {
            result = errorJson(exception.getMessage());
        }
        return result;
    }

    /**
     * <p>
     * Returns a success JSON object with the given styling.
     * </p>
     *
     * @param style The style json object to return
     * @return JSON object as a string
     */
    static String stylingJson(JSONObject style) {
        String result;
        JSONObject response = new JSONObject();
        try {
            response.put("success", true);
            // A null style leaves the styling key out.
            response.put("styling", style);
            result = response.toString();
        } catch (JSONException | NumberFormatException exception) {
            result = errorJson(exception.getMessage());
        }
        return result;
    }

    /**
     * <p>
     * Returns a success json object.
     * </p>
     *
     * <p>
     * The JSON object will always have a "success" key with a value of "true".
     * </p>
     * @return json representation of no value.
     */
    static String successJson() {
        return buildResponse(true, null, null);
    }

    /**
     * <p>
     * Returns a success json object with a result.
     * </p>
     *
     * <p>
     * The JSON object will always have a "success" and a "result" key.
     * The success key will be true and the result key will be the given
     * value passed in.
     * </p>
     * @return json representation of a boolean value.
     */
    static String resultJson(boolean result) {
        return buildResponse(true, null, result);
    }

    /**
     * <p>
     * Returns an error json object with a result.
     * </p>
     *
     * <p>
     * The JSON object will always have "success", "error" and "result" keys. The success key will be
     * false, the error key will be the given error and the result key will be the given value passed in.
     * </p>
     *
     * @return json representation of a boolean value.
     */
    static String errorWithResultJson(@NonNull String errorMessage, boolean result) {
        return buildResponse(false, errorMessage, result);
    }

    /**
     * <p>
     * Returns an error json object.
     * </p>
     *
     * <p>
     * The JSON object will always have a "success" key with a value of false. The error key
     * holds the given error passed in, if it is not null.
     * </p>
     *
     * @return json representation of the error.
     */
    static String errorJson(String errorMessage) {
        return buildResponse(false, errorMessage, null);
    }

    /**
     * success is always written; error and result are written only when non-null.
     */
    private static String buildResponse(boolean success, @Nullable String errorMessage,
        @Nullable Boolean result) {
        String resultString;
        JSONObject response = new JSONObject();
        try {
            response.put("success", success);
            if (errorMessage != null) {
                response.put("error", errorMessage);
            }
            if (result != null) {
                response.put("result", result);
            }
            resultString = response.toString();
        } catch (JSONException exception) {
            // Hand-built fallback so callers still receive success false when the JSON library
            // fails.
            resultString = "{\"success\": false, \"error\":\"" + exception.getMessage() + "\"}";
        }
        return resultString;
    }
}
