package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An AdView placed inline, inside an article's web content (the rectangle ad of AdWebView). It is
 * always counted inside its scrolling view and is resized without animation.
 */
public class InlineAdView extends AdView {

    public InlineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InlineAdView(Context context) {
        super(context);
    }
}
