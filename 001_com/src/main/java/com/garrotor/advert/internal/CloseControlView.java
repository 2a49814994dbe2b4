package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The MRAID close region of an expanded, resized or fullscreen ad: a 50x50 dp clickable region at
 * one of the MRAID close positions ("top-left", "top-right", "center", "bottom-left",
 * "bottom-right", "top-center", "bottom-center") of the container it is added to. The default
 * indicator (a dark round mark) is drawn unless the creative uses its own close.
 */
public class CloseControlView extends FrameLayout {

    private static final int CONTROL_SIZE_DP = 50;

    private final String position;
    private final View region;

    public CloseControlView(Context context, String position, View.OnClickListener listener, boolean showDefaultIndicator) {
        super(context);
        this.position = position != null ? position : "top-right";
        // Covers the container so the region can sit at any of its corners; only the region takes
        // touches, the rest passes them on to the ad below.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CONTROL_SIZE_DP, context.getResources().getDisplayMetrics());
        region = new View(context);
        region.setOnClickListener(listener);
        region.setContentDescription("close");
        addView(region, new FrameLayout.LayoutParams(size, size, gravityOf(this.position)));

        setShowDefaultIndicator(showDefaultIndicator);
    }

    public void setShowDefaultIndicator(boolean show) {
        if (show) {
            GradientDrawable mark = new GradientDrawable();
            mark.setShape(GradientDrawable.OVAL);
            mark.setColor(Color.DKGRAY);
            region.setBackground(mark);
        } else {
            region.setBackground(null);
        }
    }

    /**
     * @return the top-left corner of the close region, in dp, inside an ad of the given size in dp
     */
    public Point convertToAppScale(int width, int height) {
        int right = width - CONTROL_SIZE_DP;
        int bottom = height - CONTROL_SIZE_DP;
        switch (position) {
            case "top-left":
                return new Point(0, 0);
            case "center":
                return new Point(right / 2, bottom / 2);
            case "bottom-left":
                return new Point(0, bottom);
            case "bottom-right":
                return new Point(right, bottom);
            case "top-center":
                return new Point(right / 2, 0);
            case "bottom-center":
                return new Point(right / 2, bottom);
            default:
                return new Point(right, 0);
        }
    }

    public int getControlWidthDP() {
        return CONTROL_SIZE_DP;
    }

    public int getControlHeightDP() {
        return CONTROL_SIZE_DP;
    }

    private static int gravityOf(String position) {
        switch (position) {
            case "top-left":
                return Gravity.TOP | Gravity.LEFT;
            case "center":
                return Gravity.CENTER;
            case "bottom-left":
                return Gravity.BOTTOM | Gravity.LEFT;
            case "bottom-right":
                return Gravity.BOTTOM | Gravity.RIGHT;
            case "top-center":
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case "bottom-center":
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            default:
                return Gravity.TOP | Gravity.RIGHT;
        }
    }
}
