package com.garrotor.advert.vast;

import java.lang.ref.WeakReference;

/**
 * Base of the callbacks that point back at an ad, view or player without keeping it alive: once
 * it is collected, reference.get() gives null and the callback does nothing.
 */
public abstract class WeakAdHolder<T> {
    protected final WeakReference<T> reference;

    protected WeakAdHolder(T target) {
        reference = new WeakReference<>(target);
    }
}
