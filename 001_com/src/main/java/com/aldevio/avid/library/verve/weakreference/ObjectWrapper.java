/*
 * Holds an object through a weak reference so the wrapper does not keep it alive; set swaps in a
 * new reference.
 */
package com.aldevio.avid.library.verve.weakreference;

import java.lang.ref.WeakReference;

public class ObjectWrapper<T> {
    private WeakReference<T> weakReference;

    public ObjectWrapper(T object) {
        this.weakReference = new WeakReference<>(object);
    }

    public T get() {
        return this.weakReference.get();
    }

    public void set(T object) {
        this.weakReference = new WeakReference<>(object);
    }

    public boolean isEmpty() {
        return get() == null;
    }

    public boolean contains(Object other) {
        T object = get();
        // False when either side is null, so a cleared referent matches nothing.
        return (object == null || other == null || !object.equals(other)) ? false : true;
    }
}
