package com.garrotor.advert.adattribution;

/**
 * Receives the outcome of one geofence add / remove request.
 */
interface RequestCallback {
    void onSuccess(GeofenceRequester.RequestType requestType);

    void onFailure(GeofenceRequester.RequestType requestType, Exception e);
}
