package com.garrotor.advert;

/**
 * This class represents an error that may occur interacting with the AdCell
 * service during advertisement delivery.
 *
 */
public class AdError {

    /**
     * The failure categories an AdError can carry.
     */
    public enum Error {
        /**
         * Error due to internet connectivity failure
         */
        NETWORK_ERROR,
        /**
         * The response from the AdCell service was malformed or invalid
         */
        BAD_RESPONSE,
        /**
         * The request was invalid in some way
         */
        INVALID_REQUEST,
        /**
         * The activity was canceled before the ad loading could complete
         */
        CANCELED
    }

    private final Error error;
    private final Throwable cause;

    public AdError(final Error error, final Throwable cause) {
        this.error = error;
        this.cause = cause;
    }

    /**
     * @return a Throwable associated with the error if there is one, null
     *         otherwise
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * @return a human-readable string describing the error
     */
    @Override
    public String toString() {
        // The format is, for example, "NETWORK_ERROR, cause: [timeout]". A null cause prints
        // "unknown]", and a cause with no message prints "null]". A null error ignores the cause
        // entirely.
        return error == null ? "Unknown AdCel Error" :
            error.toString() + ", cause: [" + (cause == null ? "unknown]" :
                cause.getMessage() + "]");
    }

}
