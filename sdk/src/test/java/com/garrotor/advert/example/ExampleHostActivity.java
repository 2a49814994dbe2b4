package com.garrotor.advert.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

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
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(ExampleHostApp.TAG, "Activity.onResume");
    }
}
