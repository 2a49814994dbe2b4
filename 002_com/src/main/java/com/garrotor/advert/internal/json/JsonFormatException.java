package com.garrotor.advert.internal.json;

import java.io.IOException;

/**
 * A JSON document that does not have the expected form.
 */
public class JsonFormatException extends IOException {
    public JsonFormatException(String message) {
        super(message);
    }
}
