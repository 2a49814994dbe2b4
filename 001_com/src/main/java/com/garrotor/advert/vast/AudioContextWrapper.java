/*
 * Wraps a Context so that audio service lookups are answered by the application context, while
 * every other system service name is looked up through the wrapped context.
 */
package com.garrotor.advert.vast;

import android.content.Context;
import android.content.ContextWrapper;

class AudioContextWrapper extends ContextWrapper {

    AudioContextWrapper(Context base) {
        super(base);
    }

    static ContextWrapper wrap(Context context) {
        return new AudioContextWrapper(context);
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }
        return super.getSystemService(name);
    }

}
