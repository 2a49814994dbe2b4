/*
 * Plain object to which an activity can forward its lifecycle and key calls; it keeps that
 * activity and an opaque intent payload, both set through setters. Only onCreate acts, turning on
 * hardware acceleration for the window from Honeycomb on. The other hooks are empty or return
 * neutral values: null, false, or a Resettable that does nothing.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

public class BaseAdActivity {

	private Activity activity;
	
	private Object intentData;

    /**
     * setActivity must be called first, because the activity is dereferenced here without a null
     * check.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    } 
    
    public void onSaveInstanceState(Bundle outState) {
    }

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {

	}

	public void onStop() {

	}

	public void onDestroy() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

    public Object getSystemService(String name) {
        return null;
    }

    public Resettable getOrientationHandler() {
        return new Resettable() {
            @Override
            public void reset() {
            }
        };
    }

    /**
     * Returning false reports the key as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    
    public void setActivity(Activity activity) {
    	this.activity = activity;
    }
    
    public Activity getActivity() {
    	return activity;
    }
    
    /**
     * Held as an untyped object; callers must know its type to use it.
     */
    public void setIntentData(Object intentData) {
    	this.intentData = intentData;
    }
    
    public Object getIntentData() {
    	return intentData;
    }
	
}
