/*
 * Builds the application-details payload text that the uploader sends. collect() starts from a
 * fresh AppDetails and asks each AppDetailsValues switch whether to fill a field. Values come from
 * the package manager, resources, the SDK's stored analytics settings and reflective lookups of
 * other SDK classes, and the AppDetails JSON is then wrapped and returned as a string. The static
 * getAppVersion is also used by the uploader when it builds its query string.
 */
package com.garrotor.advert.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.AppDetailsValues;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.prefs.AnalyticsSettings;
import com.garrotor.advert.prefs.PrefsStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Gathers app details allowed by the AppDetailsValues switches and returns them as
 * {"application":{"details":{...}}}. A disabled item stays null and is left out of the JSON.
 */
class AppInfoCollector extends BaseCollector<AppDetailsValues> {

    AppInfoCollector(Context context, AppDetailsValues settings) {
        super(context, settings);
    }

    @Override
    String collect() throws Exception {
        AppDetails ap = new AppDetails();
        // A stored analytics timestamp replaces the default current-time value only when it is
        // positive. If the store or its settings cannot be reached, the default stays.
        PrefsStore settingsStore = SdkReflector.findSdkInstance(context);
        if (settingsStore != null) {
            AnalyticsSettings sdkSettings = settingsStore.getAnalyticsSettings(context);
            if (sdkSettings != null) {
                long timestamp = sdkSettings.getTimestamp();
                if (timestamp > 0) {
                    ap.timestamp = String.valueOf(timestamp);
                }
            }
        }
        // The name field carries the app label, or "N/A" when the label is blank.
        ap.name = settings.isNameEnabled() ? getFrameworkVersion() : null;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Without ApplicationInfo both API levels stay null and are left out of the JSON.
        if (applicationInfo != null) {
            ap.targetApiLevel = settings.isTargetApiEnabled() ? getTargetSdkVersion(applicationInfo) : null;
            ap.minApiLevel = settings.isMinApiEnabled() ? getMinSdkVersion(applicationInfo) : null;
        }
        if (settings.isAppVersionEnabled()) {
            // getAppVersion returns "versionName:versionCode" text, for example "2.3.1:45".
            String version = getAppVersion(context);
            if (!AdUtils.isBlank(version)) {
                ap.appVersion = version;
            }
        }
        ap.sdkVersion = settings.isSdkVersionEnabled() ? VerveAdSDK.sdkVersion() : null;
        // Encoded as the string "1" or "0" rather than as a JSON boolean.
        ap.insecureTrafficAllowed = settings.isInsecureTrafficEnabled() ? (AdUtils.isCleartextAllowed() ? "1" : "0") : null;
        if (settings.isProgLanguagesEnabled()) {
            ap.progLanguages = getLanguages();
        }
        ap.googlePlayServicesVersion = settings.isGooglePlayEnabled() ? getPlayServicesVersion() : null;
        List<String> additionalSdks = null;
        // When the switch is on, the list exists even if no entry resolves, so the JSON gets an
        // empty additionalSDKs array. When the switch is off the list stays null and the key is
        // omitted.
        if (settings.isAdditionalSdksEnabled()) {
            additionalSdks = new ArrayList<>();
            List<String> extraSdks = SdkReflector.getSdkConfig().getAppInfoConfig().getAdditionalSdks();
            if (extraSdks != null && !extraSdks.isEmpty()) {
                String resolved;
                for (String as : extraSdks) {
                    // Entries that fail to resolve come back null or blank and are dropped.
                    resolved = resolveSdkEntry(as);
                    if (!AdUtils.isBlank(resolved)) {
                        additionalSdks.add(resolved);
                    }
                }
            }
        }
        ap.additionalSdks = additionalSdks;
        if (settings.isPermissionsEnabled()) {
            ap.permissions = new ArrayList<>();
            // Declared permissions are shortened by removing the platform prefix or this app's
            // package-based prefix. For example, "android.permission.INTERNET" becomes "INTERNET",
            // and for package com.app "com.app.permission.C2D" becomes "C2D"; any other name is
            // kept whole.
            List<String> permissions = PermissionUtils.getDeclaredPermissions(context);
            String packageId = context.getPackageName();
            String prefix = packageId + ".permission.";
            for (String p : permissions) {
                String name = p;
                if (p.contains("android.permission.")) {
                    name = stripPrefix(p, "android.permission.");
                } else if (p.contains(prefix)) {
                    name = stripPrefix(p, prefix);
                }
                ap.permissions.add(name);
            }
        }
        JSONObject payload = new JSONObject();
        JSONObject appPayload = new JSONObject();
        appPayload.put("details", ap.toJson());
        payload.put("application", appPayload);
        return payload.toString();
    }

    /**
     * Cuts by the prefix's length, so it returns the tail only when the prefix sits at the start
     * of the permission.
     */
    private String stripPrefix(@NonNull String permission, @NonNull String prefix) {
        String name = permission;
        if (permission.contains(prefix)) {
            name = permission.substring(prefix.length());
        }
        return name;
    }

    private String getFrameworkVersion() {
        String s = null;
        s = AdUtils.getAppLabel(context);
        if (AdUtils.isBlank(s)) {
            s = "N/A";
        }
        return s;
    }

    private String getTargetSdkVersion(ApplicationInfo applicationInfo) {
        String result = "N/A";
        try {
            result = String.valueOf(applicationInfo.targetSdkVersion);
        } catch (Throwable ignore) {
        }
        return result;
    }

    /**
     * ApplicationInfo.minSdkVersion exists only from API 24 (N), so older devices report "N/A".
     */
    private String getMinSdkVersion(ApplicationInfo applicationInfo) {
        String result = "N/A";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                result = String.valueOf(applicationInfo.minSdkVersion);
            } catch (Throwable ignore) {
            }
        }
        return result;
    }

    @NonNull
    synchronized static String getAppVersion(Context context) {
        String ver = null;
        try {
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        if (AdUtils.isBlank(ver)) {
            ver = "N/A";
        }
        int code = AdUtils.getAppVersionCode(context);
        return ver + ":" + (code > -1 ? code : "N/A");
    }

    @NonNull
    private String getPlayServicesVersion() {
        String playVersion = null;
        try {
            // Reads the Play services version integer resource; any failure, such as a missing
            // resource, gives "N/A".
            playVersion = String.valueOf(context.getResources().getInteger(R.integer.google_play_services_version));
        } catch (Throwable ignore) {
        }
        if (playVersion == null) {
            playVersion = "N/A";
        }
        return playVersion;
    }

    /**
     * Reports whether the class can be loaded; any throwable, including linkage errors, counts as
     * absent.
     */
    private boolean classExists(String clazz) {
        try {
            Class.forName(clazz);
        } catch (Throwable ignore) {
            return false;
        }
        return true;
    }

    private String[] splitClassName(String mtName) {
        // Splits at the last dot into class name and member name, so "com.x.Sdk.version" gives
        // ["com.x.Sdk", "version"]. A name without a dot throws here, and the callers catch it.
        int dot = mtName.lastIndexOf('.');
        String methodName = mtName.substring(dot + 1);
        String className = mtName.substring(0, dot);
        return new String[]{className, methodName};
    }

    @Nullable
    private String readMethodValue(String label, String mtName) {
        // The result becomes "label:value" when a declared no-argument method returns non-blank
        // text. If the class loads but the method is missing, throws, returns a non-String or
        // returns blank, the result is just the label. If the class does not load, the result is
        // null. The Class object is passed as the receiver, which a static method ignores.
        String value = null;
        try {
            String[] parts = splitClassName(mtName);
            String className = parts[0];
            String methodName = parts[1];
            Class<?> clazz = Class.forName(className);
            value = label;
            Method m = clazz.getDeclaredMethod(methodName);
            m.setAccessible(true);
            String methodValue = (String) m.invoke(clazz);
            if (!AdUtils.isBlank(methodValue)) {
                value += ":" + methodValue;
            }
        } catch (Throwable ignore) {
        }
        return value;
    }

    @Nullable
    private String readFieldValue(String label, String fdName) {
        // Follows the same scheme as readMethodValue, but reads a declared field. get(null) reads
        // only static fields, so an instance field leaves just the label.
        String value = null;
        try {
            String[] parts = splitClassName(fdName);
            String className = parts[0];
            String fieldName = parts[1];
            Class<?> clazz = Class.forName(className);
            value = label;
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            String fieldValue = (String) f.get(null);
            if (!AdUtils.isBlank(fieldValue)) {
                value += ":" + fieldValue;
            }
        } catch (Throwable ignore) {
        }
        return value;
    }

    /* Supported formats:
             * NAME:class:com.example.SdkClass
             * NAME:method:com.example.SdkClass.methodName
             * NAME:field:com.example.SdkClass.fieldName
             */
    @Nullable
    private String resolveSdkEntry(String sa) {
        String value = null;
        // Entries that do not split into exactly three colon parts resolve to null, which also
        // rejects a spec that itself contains a colon.
        String[] parts = sa.split(":");
        if (parts.length == 3) {
            String tp = parts[1];
            String spec = parts[2];
            String sValue = null;
            if ("class".equalsIgnoreCase(tp)) {
                // exists -> good
                if (classExists(spec)) {
                    // A loadable class has no version to read, so the result is "NAME:N/A"; a
                    // class that cannot be loaded leaves null.
                    value = parts[0] + ":N/A";
                }
            } else if ("method".equalsIgnoreCase(tp)) {
                // call method and grab value
                sValue = readMethodValue(parts[0], spec);
            } else if ("field".equalsIgnoreCase(tp)) {
                // read value from field
                sValue = readFieldValue(parts[0], spec);
            }
            // Only the method and field branches set sValue. For example,
            // "Foo:method:com.x.Foo.ver" returning "1.2" ends as "Foo:1.2", which AppDetails turns
            // into name Foo and version 1.2.
            if (!AdUtils.isBlank(sValue)) {
                value = sValue;
            }
        }
        return value;
    }

    private boolean isKotlinPresent() {
        return classExists("kotlin.KotlinVersion");
    }

    private List<String> getLanguages() {
        // Java is always listed; Kotlin is added when kotlin.KotlinVersion can be loaded.
        List<String> languages = new ArrayList<>();
        languages.add("Java");
        if (isKotlinPresent()) {
            languages.add("Kotlin");
        }
        return languages;
    }

}
