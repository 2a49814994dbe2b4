/*
 * Stand-in for the Gimbal Android SDK (com.gimbal.android): that SDK is not served by Maven Central,
 * so this is a plain local SDK holding only what the SDK calls. A run feeds in place visits and
 * beacon sightings through PlaceManager.
 */
package com.gimbal.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's set-up: the API key, the push sender and this installation's identifier, made once
 * and kept in the app's preferences.
 */
public final class Gimbal {
    private static final String PREFS_NAME = "com.gimbal.android";
    private static final String KEY_INSTANCE_ID = "instanceId";

    private static String apiKey;
    private static String pushSenderId;
    private static String instanceId;

    private Gimbal() {
    }

    public static synchronized void setApiKey(Application application, String key) {
        apiKey = key;
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        instanceId = prefs.getString(KEY_INSTANCE_ID, null);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTANCE_ID, instanceId).apply();
        }
    }

    public static synchronized void registerForPush(String senderId) {
        pushSenderId = senderId;
    }

    /**
     * Null until an API key is set.
     */
    public static synchronized String getApplicationInstanceIdentifier() {
        return instanceId;
    }

    static synchronized boolean isStarted() {
        return apiKey != null;
    }
}
