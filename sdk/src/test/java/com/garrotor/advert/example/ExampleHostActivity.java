package com.garrotor.advert.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.InterstitialVideoAd;
import com.garrotor.advert.SplashAd;
import com.garrotor.advert.SplashAdListener;
import com.garrotor.advert.VerveAdApi;

import java.util.Arrays;

/** The example host app's Activity: where a host app shows the SDK's ads. */
public class ExampleHostActivity extends Activity {
    LinearLayout content;
    /** The activity in front, which shows the ads once the SDK is ready. */
    static ExampleHostActivity resumed;
    private boolean adsShown;
    private boolean splashDue;
    private boolean videoDue;
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);
        Log.i(ExampleHostApp.TAG, "Activity.onCreate");
        showBanner();
    }

    /** A banner at the top: its API points at the ad server; the view queues the request until it is ready. */
    private void showBanner() {
        VerveAdApi api = new VerveAdApi(getApplicationContext());
        api.setBaseAdUrl(ExampleHostApp.server.url("/banner"));
        final AdView banner = new AdView(this, api);
        content.addView(banner);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(AdResponse adResponse) {
                Log.i(ExampleHostApp.TAG, "banner loaded: " + adResponse.getAd().getRawResponse());
            }

            @Override
            public void onAdError(AdError error) {
                Log.i(ExampleHostApp.TAG, "banner error: " + error);
            }

            @Override
            public void onNoAdReturned(AdResponse adResponse) {
                Log.i(ExampleHostApp.TAG, "banner: no ad");
            }

            @Override
            public void onAdPageFinished() {
                Log.i(ExampleHostApp.TAG, "banner page finished");
            }
        });
        AdRequest request = new AdRequest();
        request.setCategories(Arrays.asList(Category.SPORTS, Category.NEWS_AND_INFORMATION_LOCAL));
        banner.requestAd(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(ExampleHostApp.TAG, "Activity.onResume");
        resumed = this;
        if (ExampleHostApp.sdkReady) {
            showAds();
        }
        // The splash follows a closed interstitial once this activity is in front again.
        if (splashDue) {
            splashDue = false;
            showSplash();
        } else if (videoDue) {
            // The video interstitial follows the splash once this activity is in front again.
            videoDue = false;
            showVideoInterstitial();
        }
    }

    static void onSdkReady() {
        if (resumed != null) {
            resumed.showAds();
        }
    }

    /** An interstitial first; once it is closed (or there is none), a splash. */
    void showAds() {
        if (adsShown) {
            return;
        }
        adsShown = true;
        interstitial = new InterstitialAd(this);
        interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onAdReady() {
                Log.i(ExampleHostApp.TAG, "interstitial: onAdReady; display()");
                interstitial.display();
            }

            @Override
            public void onAdFailed(AdError adError) {
                Log.i(ExampleHostApp.TAG, "interstitial: onAdFailed " + adError);
                showSplash();
            }

            @Override
            public void onNoAdReturned() {
                Log.i(ExampleHostApp.TAG, "interstitial: onNoAdReturned");
                showSplash();
            }

            @Override
            public void onAdClosed() {
                Log.i(ExampleHostApp.TAG, "interstitial: onAdClosed");
                splashDue = true;
            }
        });
        Log.i(ExampleHostApp.TAG, "interstitial: requestAd");
        interstitial.requestAd(new AdRequest());
    }

    void showSplash() {
        SplashAd splash = new SplashAd(this);
        splash.setDuration(2000);
        splash.setSplashAdListener(new SplashAdListener() {
            @Override
            public void onAdReady() {
                Log.i(ExampleHostApp.TAG, "splash: onAdReady");
                videoDue = true;
            }

            @Override
            public void onAdFailed() {
                Log.i(ExampleHostApp.TAG, "splash: onAdFailed");
                showVideoInterstitial();
            }
        });
        Log.i(ExampleHostApp.TAG, "splash: requestAd");
        splash.requestAd();
    }

    /** A video interstitial: displayed when ready, it plays to its end. */
    void showVideoInterstitial() {
        final InterstitialVideoAd video = new InterstitialVideoAd(this);
        video.setInterstitialVideoAdListener(new InterstitialVideoAd.InterstitialVideoAdListener() {
            @Override
            public void onAdReady() {
                Log.i(ExampleHostApp.TAG, "video interstitial: onAdReady; display()");
                video.display();
            }

            @Override
            public void onAdFailed(int errorCode) {
                Log.i(ExampleHostApp.TAG, "video interstitial: onAdFailed " + errorCode);
            }

            @Override
            public void onVideoError() {
                Log.i(ExampleHostApp.TAG, "video interstitial: onVideoError");
            }

            @Override
            public void onNoAdReturned() {
                Log.i(ExampleHostApp.TAG, "video interstitial: onNoAdReturned");
            }

            @Override
            public void onAdClosed() {
                Log.i(ExampleHostApp.TAG, "video interstitial: onAdClosed");
            }

            @Override
            public void onLeaveApplication() {
                Log.i(ExampleHostApp.TAG, "video interstitial: onLeaveApplication");
            }
        });
        Log.i(ExampleHostApp.TAG, "video interstitial: requestAd");
        video.requestAd();
    }
}
