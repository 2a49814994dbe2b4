package com.garrotor.advert.example;

import android.app.Application;
import android.util.Log;

import com.garrotor.advert.VerveAdSDK;

import java.io.IOException;

import localserver.AdServer;
import localserver.ConfigServer;
import localserver.LocalServer;
import localserver.VastServer;

/** The example host app's Application: where a host app starts the SDK. */
public class ExampleHostApp extends Application {
    static final String TAG = "ExampleHost";
    static final String PARTNER_KEYWORD = "example-partner";

    /** The local stand-in servers this run talks to, instead of the SDK's own hosts. */
    static LocalServer server;
    static ConfigServer configServer;
    static AdServer adServer;
    static VastServer vastServer;
    /** Set once the SDK has told its listener it is initialized. */
    static volatile boolean sdkReady;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Application.onCreate");
        try {
            server = LocalServer.start();
            configServer = ConfigServer.register(server, "/config");
            adServer = AdServer.register(server, "/banner");
            vastServer = VastServer.register(server, "/vast");
            // The config names the ad and VAST servers, the ads' web base URL and the video player.
            configServer.section("ads_config", "{\"display_base_url\":\"" + server.url("/banner")
                    + "\",\"video_base_url\":\"" + server.url("/vast") + "\"}")
                    .section("video_player_config", "{\"exo_player\":\"true\"}")
                    .section("template_base_url_config", "{\"url\":\"" + server.url("/content/") + "\"}");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The SDK's configuration endpoint setting points at the stand-in.
        VerveAdSDK.getSettingsStore(this).getEndpointSettings(this).edit(this)
                .setEndpoint(server.url("/config?noEnc=1")).commit();

        VerveAdSDK.initialize(this, PARTNER_KEYWORD, new VerveAdSDK.InitializationListener() {
            @Override
            public void onInitialized(VerveAdSDK sdk) {
                Log.i(TAG, "SDK " + VerveAdSDK.sdkVersion() + " initialized: isInitialized="
                        + VerveAdSDK.isInitialized(ExampleHostApp.this) + " isOn=" + VerveAdSDK.isOn(ExampleHostApp.this));
                sdkReady = true;
                ExampleHostActivity.onSdkReady();
            }
        });
    }
}
