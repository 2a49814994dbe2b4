package com.garrotor.advert.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a width to height ratio: within the space it is given it takes the
 * largest size of that ratio. A ratio of 0 or less (or not a number) leaves the measure as is.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (!(aspectRatio > 0) || Float.isInfinite(aspectRatio) || width == 0 || height == 0) {
            return;
        }

        // For a 16:9 video in a 1080x1920 space: 1080x607.
        if ((float) width / height > aspectRatio) {
            width = (int) (height * aspectRatio);
        } else {
            height = (int) (width / aspectRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
