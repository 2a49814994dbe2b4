package com.garrotor.advert.vast;

import android.view.KeyEvent;

/**
 * Takes the key events its host hands on to it.
 */
interface VideoPlayer {
    void onKeyEventPassed(KeyEvent event);
}
