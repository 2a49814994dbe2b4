package com.garrotor.advert.vast;

/**
 * A video surface that can paint itself black while no frame is on screen.
 */
interface DrawToggleListener {
    void toggleDraw(boolean show);
}
