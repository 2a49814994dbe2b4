package com.garrotor.advert;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * A helper class for handling view animations
 * - supports in/out animations and fade for I/O changes
 */
class ViewAnimator {

    /**
     * Fades in the view with the target view by directly addressing it
     *
     * @param targetView   The view which will faded in
     */
    public void fadeIn(final View targetView) {

        // Clearing stops any running animation, so only the new one drives the view.
        targetView.clearAnimation();

        // Fades from 0 to 1 alpha over 500 ms. The listener makes the view visible at the start,
        // because a GONE view would not draw.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f ,1.0f);
        fadeIn.setAnimationListener(visibleOnStartListener(targetView));
        fadeIn.setDuration(500);
        targetView.startAnimation(fadeIn);
    }

    /**
     * Slides in the view from bottom to top
     *
     * @param targetView   The view that will be animated
     * @param maxOffset    The maximum offset from the bottom of the screen
     */
    public void slideIn(final View targetView, final int maxOffset) {

        targetView.clearAnimation();
        // maxOffset is in pixels. It is the distance below the bottom edge where the slide begins.
        Animation slideAnim = new SlideInAnimation(targetView, maxOffset);
        slideAnim.setAnimationListener(visibleOnStartListener(targetView));
        slideAnim.setDuration(500);
        targetView.startAnimation(slideAnim);
    }

    /**
     * Slides the view out from top to bottom
     *
     * @param targetView The view that will be animated
     * @param maxOffset  The maximum offset from the bottom of the screen
     */
    public void slideOut(final View targetView, final int maxOffset) {

        targetView.clearAnimation();
        Animation slideAnim = new SlideOutAnimation(targetView, maxOffset);
        // After sliding out, the view becomes GONE so it no longer takes layout space.
        slideAnim.setAnimationListener(goneOnEndListener(targetView));
        slideAnim.setDuration(500);
        targetView.startAnimation(slideAnim);
    }

    /**
     * Return an animation-listener that sets view visibility to VISIBLE on start
     *
     * @param view The view that will be set to VISIBLE
     * @return The animation listener
     */
    private Animation.AnimationListener visibleOnStartListener(final View view) {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //Do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //Do nothing
            }
        };
    }

    /**
     * Return an animation-listener that sets view visibility to gone on end
     *
     * @param view The view that will be gone
     * @return The animation listener
     */
    private Animation.AnimationListener goneOnEndListener(final View view) {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                //Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //Do nothing
            }
        };
    }


    /**
     * An animation that slides View in: Y translation offset up -> 0
     */
    private class SlideInAnimation extends MarginAnimation {

        public SlideInAnimation(final View target, final int offset) {
            super(target, offset);
        }

        @Override
        protected void applyTransformation(float trans, Transformation t) {
            super.applyTransformation(trans, t);

            // Offset needs to be negative because of parent position
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
            // The target must sit in a RelativeLayout, or the cast throws. With maxMargin 135:
            // trans 0 gives -135, trans 0.5 gives -67 (truncated toward zero), and trans 1 gives
            // 0.
            params.bottomMargin = (int) ((1.0f - trans) * maxMargin * -1.0f);

            target.requestLayout();
        }
    }

    /**
     * An animation that slides View out Y translation 0 -> offset down
     */
    private class SlideOutAnimation extends MarginAnimation {

        public SlideOutAnimation(View target, int offset) {
            super(target, offset);
        }

        @Override
        protected void applyTransformation(float trans, Transformation t) {
            super.applyTransformation(trans, t);

            // Offset needs to be negative because of parent position
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
            // With maxMargin 135: trans 0 gives 0 and trans 1 gives -135, fully below the bottom
            // edge.
            params.bottomMargin = (int) (trans * maxMargin * -1.0f);

            target.requestLayout();
        }
    }

    private class MarginAnimation extends Animation {

        protected final View target;
        protected final int maxMargin;

        public MarginAnimation(View target, int maxMargin) {
            this.target = target;
            this.maxMargin = maxMargin;
        }

        @Override
        public boolean willChangeBounds() {
            // Returns true because the margin changes move the view's layout bounds.
            return true;
        }
    }
}
