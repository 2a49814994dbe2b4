package com.garrotor.advert;

/**
 * The MRAID state of an ad as its {@link MRAIDListener} is told it.
 */
public enum MRAIDState {
    LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
}
