package com.garrotor.advert.internal.mraid;

/**
 * An MRAID property holds a value outside the ones the property allows.
 */
public class InvalidPropertyException extends IllegalArgumentException {
    public InvalidPropertyException(String message) {
        super(message);
    }
}
