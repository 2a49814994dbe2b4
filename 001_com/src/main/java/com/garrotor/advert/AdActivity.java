/*
 * Activity shell that creates, by reflection, a bridge class named in its launch intent and
 * forwards lifecycle, key, touch, configuration and system-service calls to it. createIntent
 * targets this class for inline ads and FullscreenAdActivity otherwise. Any payload is parked in a
 * static map under a random six-letter key, and only the key travels in the intent. onCreate
 * removes the payload by that key and gives it to the bridge. If the bridge cannot be built, a
 * plain ActivityBridge stands in and the activity finishes at once.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.garrotor.advert.internal.ActivityBridge;

import java.util.HashMap;
import java.util.Random;

public class AdActivity extends Activity {
    private ActivityBridge delegate;
    /**
     * Static and shared by all instances; an entry stays here until the launched activity's
     * onCreate removes it by key.
     */
    private static final HashMap<String, Object> pendingIntentData = new HashMap<String, Object>();

    public static Intent createIntent(Context context, String delegateClass, Object intentData, boolean isInline) {
        Intent intent = new Intent(context, isInline ? AdActivity.class : FullscreenAdActivity.class);
        intent.putExtra("adActivityClassName", delegateClass);

        if(intentData != null) {
            String key = generateRandomKey();
            pendingIntentData.put(key, intentData);
            intent.putExtra("dataKey", key);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // If the class lookup, the construction or the cast fails, delegate stays null and the
            // catch below swallows the exception.
            delegate = (ActivityBridge) Class.forName(getIntent().getStringExtra("adActivityClassName")).newInstance();
            delegate.setActivity(this);
            String dataKey = getIntent().getStringExtra("dataKey");
            if(dataKey != null) {
                // remove rather than get, so each payload is handed over once and then dropped
                // from the static map.
                Object data = pendingIntentData.remove(dataKey);
                delegate.setIntentData(data);
            }
        } catch (Exception e) {
        }

        if(delegate == null) {
            // Set before finish() because the overridden finish calls delegate.finish(), and
            // onDestroy later forwards to it as well.
            delegate = new ActivityBridge();
            finish();
            return;
        }

        delegate.onCreate(bundle);
        delegate.getOrientationHandler().applyOrientation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
        delegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
     
    }
    @Override
    protected void onPause() {
       super.onPause();
        delegate.onPause();

    }
    @Override
    protected void onRestart() {
        super.onRestart();
        delegate.onRestart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
        delegate.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    public Object getSystemService(@NonNull String name) {
        if(delegate == null) {
            return super.getSystemService(name);
        }

        // The bridge gets first say, and the framework service is used when it returns null; the
        // null check above covers calls made before onCreate assigns delegate.
        Object result = delegate.getSystemService(name);
        return result != null ? result : super.getSystemService(name);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        delegate.onConfigurationChanged(config);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent event) {
        // The bridge sees the key first, and default handling runs only when it returns false.
        return delegate.onKeyDown(i, event) || super.onKeyDown(i, event);
    }

    private static String generateRandomKey() {
        Random rnd = new Random();
        boolean success = false;
        char[] buff = new char[6];
        String key = null;
        while(!success){
            for(int i = 0; i<buff.length; i++) {
                // nextInt(25) yields 0 to 24, so each character falls in 'a' to 'y'; a key is six
                // such letters.
                buff[i] = (char) ('a' + rnd.nextInt(25));
                key = new String(buff);
            }

            // Draws again until the key is not already used in the pending map.
            success = !pendingIntentData.containsKey(key);
        }
        return key;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // As with keys, the framework handler runs only if the bridge does not consume the event.
        return delegate.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        delegate.finish();
    }

    @Override
    public void onBackPressed() {

        try {
            // On API 29 a task-root activity with an empty back stack is finished with finishAfterTransition;
            // any failure falls back to the default behaviour.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot() && getFragmentManager().getBackStackEntryCount() == 0) {
                finishAfterTransition();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable t) {
            super.onBackPressed();
        }
    }
}
