package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.garrotor.advert.internal.BaseAdActivity;

import java.util.HashMap;
import java.util.Random;

/**
 * Wrapper for all activities that may appear on top of the app as a result of clickthrough from
 * AdCell ad.
 *
 */
public class AdActivity extends Activity {

    private BaseAdActivity activityDelegate;

    /**
     * Holds intent data by reference instead of putting it in the Intent. It exists only in this
     * process. An entry is removed only when an activity reads it in onCreate.
     */
    private static HashMap<String, Object> pendingData = new HashMap<String, Object>();

    /**
     * Builds intent for ad, initializes it with Activity's full class name and optional data
     *
     * @param context
     *            context in which ad is stared
     * @param adClass
     *            full class name of the activity delegate to launch
     * @param intentData
     *            intent data to pass
     * @param isTransparent
     *            whether to use this transparent activity instead of {@link FullscreenAdActivity}
     * @return intent for further {@link Context#startActivity(Intent)} invocation
     */
    public static Intent createIntent(final Context context, final String adClass,
            final Object intentData, final boolean isTransparent) {

        // A transparent request launches this class. Otherwise FullscreenAdActivity is launched.
        final Intent intent = new Intent(context, isTransparent ?
                AdActivity.class : FullscreenAdActivity.class);

        intent.putExtra("adActivityClassName", adClass);

        if (intentData != null) {
            final String dataKey = generateDataKey();
            pendingData.put(dataKey, intentData);
            intent.putExtra("dataKey", dataKey);
        }

        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delegate is created by class name. It needs an accessible no-argument constructor.
        // If it cannot be found or created, activityDelegate stays null.
        try {
            activityDelegate = (BaseAdActivity) Class.forName(
                    getIntent().getStringExtra("adActivityClassName")).newInstance();

            activityDelegate.setActivity(this);

            final String dataKey = getIntent().getStringExtra("dataKey");
            if (dataKey != null) {
                // Removing the entry means each key is read once and the map does not keep the
                // object.
                final Object intentData = pendingData.remove(dataKey);
                activityDelegate.setIntentData(intentData);
            }
        } catch (final ClassNotFoundException e) {

        } catch (final InstantiationException e) {

        } catch (final IllegalAccessException e) {

        }

        // A plain BaseAdActivity is installed so the lifecycle methods that still run after
        // finish() have a non-null target.
        if (activityDelegate == null) {
            activityDelegate = new BaseAdActivity();
            finish();
            return;
        }

        activityDelegate.onCreate(savedInstanceState);
        // Orientation is applied after the delegate's onCreate has run.
        activityDelegate.getOrientationHandler().applyOrientation();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        activityDelegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityDelegate.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityDelegate.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        activityDelegate.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityDelegate.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityDelegate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityDelegate.onStop();
    }

    @Override
    public Object getSystemService(final String name) {
        if (activityDelegate == null) {
            return super.getSystemService(name);
        }

        final Object delegateService = activityDelegate.getSystemService(name);

        // A service from the delegate takes precedence. Null falls back to the activity's own
        // service.
        return delegateService != null ? delegateService : super.getSystemService(name);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        activityDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (activityDelegate.onKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds six letters from 'a' to 'y', since nextInt(25) yields 0 to 24 and 'z' never appears.
     * That gives 25^6 = 244,140,625 possible keys. It retries until the key is not already
     * pending.
     */
    private static String generateDataKey() {
        boolean unique = false;
        String key = null;

        // get random series of lowercase letters ('a' to 'y') until the generated
        // value does not exist in the cache

        final Random rng = new Random();
        final char[] text = new char[6];
        while (!unique) {
            for (int i = 0; i < text.length; i++) {
                text[i] = (char) ('a' + rng.nextInt(25));
            }

            key = new String(text);
            unique = !pendingData.containsKey(key);
        }

        return key;
    }

}
