/*
 * Runs 500 ms show and hide animations on a view: an alpha fade-in, and slides that animate its
 * RelativeLayout bottom margin between 0 and minus the given height. Each public method clears any
 * running animation first, then attaches a listener that makes the view VISIBLE when showing
 * starts or GONE when hiding ends.
 */
package com.garrotor.advert;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Animations for showing and hiding views
 */
class AdViewAnimator {

	/**
	 * Base animation that changes the bottom margin of a view by up to the given height.
	 */
	private class MarginAnimation extends Animation {

		protected View view;
		protected int height;

		public MarginAnimation(View view, int height) {
			this.view = view;
			this.height = height;
		}

		@Override
		public boolean willChangeBounds()
		{
			// True because the slides change layout margins, not just the drawn transformation.
			return true;
		}
	}

	private class SlideOutAnimation extends MarginAnimation {

		public SlideOutAnimation(View view, int height) {
			super(view, height);
		}

		@Override
		protected void applyTransformation(float delta, Transformation transformation)
		{
			super.applyTransformation(delta, transformation);

			// Requires the view's parent to be a RelativeLayout; any other LayoutParams type
			// throws ClassCastException.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Moves the margin from 0 down to -height; with height 100, delta 0.5 gives -50.
			params.bottomMargin = (int) (delta * height * -1.0f);
			view.requestLayout();
		}
	}

	private class SlideInAnimation extends MarginAnimation {

		public SlideInAnimation(View view, int height) {
			super(view, height);
		}

		@Override
		protected void applyTransformation(float delta, Transformation transformation)
		{
			super.applyTransformation(delta, transformation);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// The reverse: for height 100, delta 0 gives -100 and delta 1 gives 0, the resting
			// position.
			params.bottomMargin = (int) ((1.0f - delta) * height * -1.0f);
			view.requestLayout();
		}
	}

	/**
	 * Makes the view visible and fades it in over 500 ms
	 * 
	 * @param view
	 */
	public void showOnFadeIn(final View view)
	{
		// Stops a slide or fade still running so two animations don't drive the view at once.
		view.clearAnimation();

		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setAnimationListener(makeVisibleListener(view));
		animation.setDuration(500);
		view.startAnimation(animation);
	}

	/**
	 * Makes the view visible and slides it in over 500 ms
	 * 
	 * @param view
	 * @param height
	 */
	public void slideIn(final View view, int height)
	{
		view.clearAnimation();

		Animation animation = new SlideInAnimation(view, height);
		animation.setAnimationListener(makeVisibleListener(view));
		animation.setDuration(500);
		view.startAnimation(animation);
	}

	/**
	 * Slides the view out over 500 ms and hides it
	 * 
	 * @param view
	 */
	public void slideOut(final View view, int height)
	{
		view.clearAnimation();

		Animation animation = new SlideOutAnimation(view, height);
		animation.setAnimationListener(hideOnEndListener(view));
		animation.setDuration(500);
		view.startAnimation(animation);
	}

	private Animation.AnimationListener makeVisibleListener(final View view)
	{
		return new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation)
			{
				// Set at start so the view shows for the whole animation, even if it began GONE.
				view.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
			}
		};
	}

	private Animation.AnimationListener hideOnEndListener(final View view)
	{
		return new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				// Hidden only at the end so the slide stays visible while it plays.
				view.setVisibility(View.GONE);
			}
		};
	}
}
