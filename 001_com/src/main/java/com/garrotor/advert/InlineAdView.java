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

    private OnInlineAdLoadedListener inlineAdLoadedListener;

    public void setOnInlineAdLoadedListener(OnInlineAdLoadedListener listener) {
        inlineAdLoadedListener = listener;
    }

    public void setListeners(AdClickedListener clickedListener, AdListener adListener) {
        setAdClickedListener(clickedListener);
        setAdListener(adListener);
    }

    /**
     * The ad page has loaded: the article may show the ad now.
     */
    @Override
    protected void notifyPageFinished() {
        super.notifyPageFinished();
        if (inlineAdLoadedListener != null) {
            inlineAdLoadedListener.onInlineAdLoaded();
        }
    }

    public interface OnInlineAdLoadedListener {
        void onInlineAdLoaded();
    }
}
