package com.garrotor.advert.example;

import android.app.Application;
import android.util.Log;

/** The example host app's Application: where a host app starts the SDK. */
public class ExampleHostApp extends Application {
    static final String TAG = "ExampleHost";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Application.onCreate");
    }
}
