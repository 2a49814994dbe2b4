/*
 * Single-method interface; each implementer decides what reset clears.
 */
package com.garrotor.advert.internal;

public interface Resettable {
    void reset();
}
