package com.garrotor.advert.internal.video;

import android.content.Context;

/**
 * The context wrapper from Jelly Bean on: the HTML5 video player checks the WAKE_LOCK permission
 * when it starts, which is the moment to patch it.
 */
public class JellyBeanVideoContextWrapper extends VideoContextWrapper {

    public JellyBeanVideoContextWrapper(Context base) {
        super(base);
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        if (permission.equals("android.permission.WAKE_LOCK")) {
            Html5VideoPatcher.getInstance().hookPlayer();
        }
        return super.checkCallingOrSelfPermission(permission);
    }
}
