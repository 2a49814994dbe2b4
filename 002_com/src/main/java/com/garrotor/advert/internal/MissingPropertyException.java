/*
 * A Throwable naming a missing property; getMessage gives "Missing property: " followed by that
 * name.
 */
package com.garrotor.advert.internal;

/**
 * Extends Throwable directly, so a catch of Exception does not catch it.
 */
public class MissingPropertyException extends Throwable {

    private static final long serialVersionUID = 1795291514767759005L;

    private String propertyName;

    public MissingPropertyException(String p) {
        propertyName = p;
    }

    @Override
    public String getMessage() {
        return "Missing property: " + propertyName;
    }

}
