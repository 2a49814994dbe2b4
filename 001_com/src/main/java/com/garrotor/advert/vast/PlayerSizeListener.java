package com.garrotor.advert.vast;

/**
 * A player that takes the size the ad asks for.
 */
interface PlayerSizeListener {
    void setPlayerSize(int size);
}
