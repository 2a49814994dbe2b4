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
import com.garrotor.advert.VerveAdApi;

import java.util.Arrays;

/** The example host app's Activity: where a host app shows the SDK's ads. */
public class ExampleHostActivity extends Activity {
    LinearLayout content;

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
    }
}
