package com.garrotor.advert.internal.json;

/**
 * The kind of the next value a JsonStreamReader holds.
 */
public enum JsonStreamToken {
    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT
}
