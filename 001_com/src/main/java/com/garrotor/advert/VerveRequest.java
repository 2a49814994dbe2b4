package com.garrotor.advert;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.demographics.DemographicProfile;
import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.BaseRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Stores ad request properties.
 */
abstract class VerveRequest extends BaseRequest {
    static final String interstitialKeyword = "inter";
    static final String tinterKeyword = "tinter";

    private static final String standardSecurityCode = "s";
    private static final String secureSecurityCode = "x";
    //This request has location that's passed through to the base request
    boolean locationPassthrough = false;
    private String partnerKeyword;
    private String portalKeyword;
    private List<Category> categories;
    private String customQueryString;
    private int displayBlockId;
    private String partnerModuleId;
    private String requestUrl;

    // Query keys used by the request itself; custom keys with such names are not allowed
    private static final List<String> RESERVED_QUERY_KEYS = Arrays.asList(
            "s",
            "b",
            "c",
            "p",
            "adunit",
            "appid",
            "appver",
            "ll",
            "la",
            "lacc",
            "z",
            "alv",
            "ui",
            "uis",
            "age",
            "gender",
            "site",
            "hwmdl",
            "cc",
            "sc",
            "sid",
            "loct",
            "db",
            "pm",
            "nwk",
            "flt",
            "ctg",
            "usprivacy"
    );

    /**
     * Indicates whether the location has been overridden.
     *
     * @return <code>true</code> if the location has been overridden, <code>false</code> otherwise
     */
    boolean isEnabled() {
        return locationOverridden;
    }

    /**
     * Has no effect.
     *
     * @param isEnabled ignored
     */
    public void setAdminModeEnabled(boolean isEnabled) {

    }

    /**
     * Always returns an empty string.
     *
     * @return An empty string
     */
    public String getCustomQuery() {
        return "";
    }

    /**
     * Has no effect.
     *
     * @param category ignored
     */
    public void setCustomQuery(String category) {

    }

    /**
     * Retrieves the {@link List} of {@link Category} constants
     *
     * @return The list of {@link Category} constants
     */
    public List<Category> getCategories() {
        // The list is returned and stored as given, not copied. Later changes to it alter the "c"
        // value of the next URL.
        return categories;
    }

    /**
     * Sets a single {@link Category} using the Category ID
     *
     * @param category {@link Category} ID
     */
    public void setCategory(@NonNull Category category) {
        // Replaces any list set before.
        this.categories = new ArrayList<>(1);
        this.categories.add(category);
    }

    /**
     * Accepts multiple {@link Category} IDs
     *
     * @param categories list of ID's
     */
    public void setCategories(@NonNull List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Retrieves the display block ID.
     *
     * @return The display block ID
     */
    public int getDisplayBlockId() {
        // Only the Parcel constructor assigns this field; the setter ignores its argument. 0 means
        // unset and keeps "db" out of the URL.
        return displayBlockId;
    }

    /**
     * Has no effect.
     *
     * @param id ignored
     */
    public void setDisplayBlockId(int id) {

    }

    /**
     * Sets the user location.
     *
     * @param location User location
     */
    @Override
    public void setLocation(Location location) {
        // Normalize location properties. This operation is not expensive.
        if(locationPassthrough) {
            // Passthrough locations are handed to BaseRequest without the normalization applied
            // below.
            super.setLocation(location);
        }
        else {
            this.location = AdUtils.applyLocationPrecision(location);
        }
    }

    /**
     * Retrieves the identifier of the module this request is associated with.
     *
     * @return The partner module/placement ID
     */
    public String getPartnerModuleId() {
        return partnerModuleId;
    }

    /**
     * Has no effect.
     *
     * @param partnerModuleId ignored
     */
    public void setPartnerModuleId(String partnerModuleId) {

    }

    /**
     * Retrieves the publisher keyword.
     *
     * @return The keyword
     */
    public String getPartnerKeyword() {
        return partnerKeyword;
    }

    /**
     * Sets the publisher keyword
     *
     * @param keyword Keyword string
     */
    @Deprecated
    public void setPartnerKeyword(String keyword) {
        // This is the only source of "b" here. Without it, or a "b" already in the base URL,
        // buildRequestUri throws.
        partnerKeyword = keyword;
    }


    /**
     * Returns the given string unchanged; subclasses may transform it.
     * @param string the string to process
     * @return the same string
     */
    protected String capitalize(String string)
    {
        // Applied to the whole built URL before validateQuery, so validation sees exactly the
        // string that is sent.
        return string;
    }

    /**
     * Builds the ad request URL.
     *
     * @param baseUrl          Base ad request URL
     * @param requestId        Ad request ID
     * @param connectionParams Connection parameters
     * @param context          Application context
     * @return The request URI as {@link Uri.Builder}
     */
    @NonNull
    protected Uri.Builder buildRequestUri(String baseUrl,
                                          @Nullable String requestId,
                                          AdRequestOptions.ConnectionParams connectionParams,
                                          @NonNull Context context)
            throws Exception {
        Uri uri = Uri.parse(baseUrl);
        Uri.Builder builder = uri.buildUpon();

        boolean isLocationAllowed = AdUtils.isLocationAvailable(context);

        // Build the category list
        String category = "";
        // nextTwitter is true only before the first category, so commas go between IDs. Categories
        // with IDs 3 and 7 give "3,7".
        boolean nextTwitter = true;

        if(categories != null && !categories.isEmpty()) {
            StringBuilder allCategory = new StringBuilder();

            for(Category cat : categories) {
                if(nextTwitter) {
                    nextTwitter = false;
                } else {
                    allCategory.append(",");
                }
                allCategory.append(cat.getId());
            }

            category = allCategory.toString();
        }
        else {
            // A null or empty list defaults to one category, so "c" is never empty.
            category = String.valueOf(Category.NEWS_AND_INFORMATION.getId());
        }

        String portal = portalKeyword;

        // if not supplied by URL or constructor
        if (uri.getQueryParameter("p") == null && portalKeyword == null) {
            // Platform (apad if it's a tablet, anap if it's a phone)
            portal = AdUtils.isTablet(context) ? "apad" : "anap";
        }

        // Keys are appended in call order, and the query keeps that order. A missing required
        // value is accepted only when the base URL already has the key.
        appendRequiredParam(uri, builder, "b", partnerKeyword, "Missing publisher keyword");
        appendRequiredParam(uri, builder, "c", category, "Missing content category id");
        appendRequiredParam(uri, builder, "p", portal, "Missing portal keyword");
        AdUtils.addPrivacyParam(context, builder);
        String securityKey = AdUtils.isSecureConnection() ? secureSecurityCode : standardSecurityCode;
        appendRequiredParam(uri, builder, "sc", securityKey, "Missing security identifier");

        String alternateVersionId = getSdkVersion();
        if (alternateVersionId != null) {
            builder.appendQueryParameter("alv", alternateVersionId);
        }

        String uniqueIdentifier = getRequestId();
        String uniqueIdentifierSignature = getDeviceId();

        // "ui" and "uis" are sent together or not at all.
        if (uniqueIdentifier != null && uniqueIdentifierSignature != null) {
            builder.appendQueryParameter("ui", uniqueIdentifier);
            builder.appendQueryParameter("uis", uniqueIdentifierSignature);
        }

        builder.appendQueryParameter("appid", context.getPackageName());
        builder.appendQueryParameter("appver", getAppVersion(context));
        builder.appendQueryParameter("site", buildUserAgent(context));
        builder.appendQueryParameter("hwmdl", getDeviceName());

        // Location data needs permission. "ll" with its optional age and accuracy takes
        // precedence, and the postal code "z" is sent only when there is no location.
        if (isLocationAllowed && location != null) {
            builder.appendQueryParameter("ll", encodeLocation(location));

            if (isLocationRecent()) {
                builder.appendQueryParameter("la", String.valueOf(getLocationAgeMinutes()));
            }

            if (hasLocationAccuracy()) {
                builder.appendQueryParameter("lacc", String.valueOf(getLocationAccuracy()));
            }
        } else if (isLocationAllowed && postalCode != null) {
            builder.appendQueryParameter("z", postalCode);
        }

        // Insert display block ID if set
        String db = displayBlockId != 0 ? String.valueOf(displayBlockId) : null;
        if (db != null) {
            builder.appendQueryParameter("db", db);
        }

        if (partnerModuleId != null) {
            builder.appendQueryParameter("pm", partnerModuleId);
        }

        // Subclass parameters follow the common ones, and "sid" always comes last.
        appendDemographics(context, builder);

        appendRequestParams(builder);

        appendSessionId(context, builder);

        return builder;
    }

    /**
     * Opens a connection defined by this request.
     *
     * @param baseUrl          Base connection URL
     * @param requestId        Ad request ID
     * @param connectionParams Connection parameters
     * @param context          Application context
     * @return An {@link HttpURLConnection} obtained by this method.
     * @throws Exception When the connection cannot be opened
     */
    HttpURLConnection openConnection(String baseUrl,
                                     @Nullable String requestId,
                                     AdRequestOptions.ConnectionParams connectionParams,
                                     @NonNull Context context) throws Exception {
        requestUrl = capitalize(buildRequestUri(baseUrl, requestId, connectionParams, context).toString());
        validateQuery(requestUrl);

        return AdRequestOptions.openConnection(requestUrl, connectionParams);
    }

    protected abstract void appendRequestParams(Uri.Builder uri);

    /**
     * Skipped silently when the SDK instance is unavailable. Age and gender are sent only for
     * adults. An age of -1 and the genders UNKNOWN and OTHER are left out. Lowercasing uses
     * Locale.US so the device locale cannot change letters such as 'I'.
     */
    private void appendDemographics(Context context, Uri.Builder builder) {
        VerveAdSDK adSdk = null;
        DemographicProfile userProfile = null;

        try {
            adSdk = VerveAdSDK.instance();
        } catch (Exception ignored) {
            // The SDK is not initialized properly
        }

        if (adSdk != null) {
            userProfile = adSdk.getUserDemographicsInternal(context);
        }

        if (userProfile != null) {
            if (userProfile.isAdult()) {
                if (userProfile.getAge() != -1) {
                    builder.appendQueryParameter("age", String.valueOf(userProfile.getAge()));
                }

                VWGender gender = userProfile.getGender();
                if (gender != VWGender.UNKNOWN && gender != VWGender.OTHER) {
                    builder.appendQueryParameter("gender", gender.toString().toLowerCase(Locale.US));
                }
            }
        }
    }

    /**
     * Validates the query string of the provided URL.
     * <p/>
     * Duplicate query keys are not allowed, except for "videoMime".
     *
     * @param url The URL string to validate
     * @throws Exception Thrown if the query is found unacceptable
     */
    protected void validateQuery(String url) throws Exception {
        String query = Uri.parse(url).getQuery();

        // Check for duplicate keys
        HashMap<String, String> map = new HashMap<>();

        for (String entry : query.split("&")) {
            // Only entries that split into exactly two parts take part in the check. "a=1&a=2"
            // throws, while "a=&a=2" passes because "a=" splits to ["a"]. Keys are compared as
            // encoded and case-sensitively; only "videoMime" may repeat, in any case.
            String[] values = entry.split("=");

            if (values.length == 2) {
                if (!map.containsKey(values[0])) {
                    map.put(values[0], values[1]);
                } else {
                    String key = values[0];
                    if (!"videoMime".equalsIgnoreCase(key)) {
                        String errorString = String.format("Duplicate query parameters: \"%s=%s\" and \"%s=%s\" !!!", key, values[1], key, map.get(key));
                        throw new IllegalArgumentException(errorString);
                    }
                }
            }
        }
    }

    /**
     * When the value is non-empty it is appended even if the base URL already has the key.
     * validateQuery then rejects the duplicate.
     */
    private void appendRequiredParam(Uri uri, Uri.Builder builder, String key, String value, String errorMessage) {
        if (value != null && value.length() != 0) {
            builder.appendQueryParameter(key, value);
        } else if (uri.getQueryParameter(key) == null) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    private void appendSessionId(@NonNull Context context, Uri.Builder builder) {
        String sid = String.valueOf(VerveAdSDK.getStoredSessionTime(context));
        if (TextUtils.isEmpty(sid)) {
            sid = String.valueOf(System.currentTimeMillis());
        }
        builder.appendQueryParameter("sid", sid);

        // Location.getTime() is in milliseconds, so "loct" is in seconds: 12345678 ms gives 12345.
        if (context != null && AdUtils.isLocationAvailable(context) && location != null) {
            builder.appendQueryParameter("loct", String.valueOf(location.getTime() / 1000));
        }
    }

    /**
     * key must be non-null. The reserved lists are checked against the lowercased key, so their
     * entries must be lowercase. Video parameter names are checked against the key as given, in any
     * case.
     */
    public static boolean isValidCustomKey(String key) {
        String lowerCaseKey = key.toLowerCase(Locale.US);

        boolean allowCustomKey = true;
        if (RESERVED_QUERY_KEYS.contains(lowerCaseKey)) {
            allowCustomKey = false;
        } else if (AdRequest.reservedParameterNames.contains(lowerCaseKey)) {
            allowCustomKey = false;
        } else if (AdUtils.listContainsIgnoreCase(VideoRequest.VIDEO_PARAM_NAMES, key)) {
            allowCustomKey = false;
        }

        return allowCustomKey;
    }

    void appendAdUnit(Uri.Builder builder, String adUnit) {
        builder.appendQueryParameter("adunit", adUnit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field for field. Adding a field means changing
     * both in the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(partnerKeyword);
        dest.writeString(portalKeyword);
        dest.writeTypedList(categories);
        dest.writeByte(this.locationPassthrough ? (byte) 1 : (byte) 0);
        dest.writeString(this.requestUrl);
        dest.writeString(this.customQueryString);
        dest.writeInt(this.displayBlockId);
        dest.writeString(this.partnerModuleId);
    }

    public VerveRequest() {
    }

    protected VerveRequest(Parcel in) {
        super(in);
        this.partnerKeyword = in.readString();
        this.portalKeyword = in.readString();
        // A null category list written by writeTypedList reads back as null.
        this.categories = in.createTypedArrayList(Category.CREATOR);
        this.locationPassthrough = in.readByte() != 0;
        this.requestUrl = in.readString();
        this.customQueryString = in.readString();
        this.displayBlockId = in.readInt();
        this.partnerModuleId = in.readString();
    }
}
