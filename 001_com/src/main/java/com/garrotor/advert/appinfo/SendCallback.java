package com.garrotor.advert.appinfo;

/**
 * Receives the outcome of a single app-info upload.
 */
public interface SendCallback {
    /**
     * Called when posting is finished
     * @param isSuccess {@code true} on success posting
     */
    void onResult(boolean isSuccess);
}
