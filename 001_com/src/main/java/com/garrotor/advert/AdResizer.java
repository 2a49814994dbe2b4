package com.garrotor.advert;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.vrvtypes.ResizeBounds;

/**
 * Keeps the last applied offset so an animated resize starts where the previous one left the view.
 */
class AdResizer {

  private int lastX = 0;
  private int lastY = 0;

  /**
   * Bounds arrive in dp and are converted to px. InlineAdView is never animated. The direct path
   * positions the view by translation, while the animation uses margins.
   */
  void resize(Context context, AdView adView, ResizeBounds resizeBounds, boolean animated) {
    int newWidth = AdUtils.dpToPx(context, (float) resizeBounds.getWidth());
    int newHeight = AdUtils.dpToPx(context, (float) resizeBounds.getHeight());
    int newX = AdUtils.dpToPx(context, (float) resizeBounds.getX());
    int newY = AdUtils.dpToPx(context, (float) resizeBounds.getY());
    int oldX = lastX;
    int oldY = lastY;

    if (animated && !(adView instanceof InlineAdView)) {
      ResizeAnimation resizeAnim = new ResizeAnimation(
          adView, newWidth, newHeight, newX, newY, oldX, oldY
      );

      adView.getWebView().startAnimation(resizeAnim);
    } else {
      adView.getWebView().getLayoutParams().height = newHeight;
      adView.getWebView().getLayoutParams().width = newWidth;
      adView.getLayoutParams().height = newHeight;
      adView.getLayoutParams().width = newWidth;
      adView.getWebView().requestLayout();
      adView.setTranslationX(newX);
      adView.setTranslationY(newY);

      adView.requestLayout();
    }
    // Stored before any animation runs, so the next resize starts from this target.
    lastX = newX;
    lastY = newY;
  }

  /**
   * Interpolates linearly from the current size and old offset to the targets over 1000 ms. For
   * example, startHeight 100 and targetHeight 300 give 200 at time 0.5.
   */
  private static class ResizeAnimation extends Animation {
    private final AdView view;
    private final int startHeight;
    private final int targetHeight;
    private final int startWidth;
    private final int targetWidth;
    private final int startX, startY;
    private final int targetX, targetY;

    ResizeAnimation(AdView view,
                    int targetWidth, int targetHeight,
                    int targetX, int targetY,
                    int oldX, int oldY
    ) {
      this.view = view;
      this.targetHeight = targetHeight;
      this.targetWidth = targetWidth;
      startHeight = view.getHeight();
      startWidth = view.getWidth();
      startX = oldX;
      startY = oldY;
      this.targetX = targetX;
      this.targetY = targetY;

      setDuration(1000);
      setRepeatCount(0);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
      int newWidth = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
      int newX = (int) (startX + (targetX - startX) * interpolatedTime);
      int newY = (int) (startY + (targetY - startY) * interpolatedTime);

      // Positive Y becomes a top margin. Negative Y becomes a bottom margin with the sign flipped:
      // -40 gives bottomMargin 40. The view's layout params must be MarginLayoutParams.
      if (newY > 0) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = newY;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = 0;
      } else {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = 0;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = newY * -1;
      }

      if (newX > 0) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = newX;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = 0;
      } else {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = 0;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = newX * -1;
      }

      // A dimension that does not change is left as the layout set it.
      if (startHeight != targetHeight) {
        view.getWebView().getLayoutParams().height = newHeight;
        view.getLayoutParams().height = newHeight;
      }
      if (startWidth != targetWidth) {
        view.getWebView().getLayoutParams().width = newWidth;
        view.getLayoutParams().width = newWidth;
      }

      view.getWebView().requestLayout();
      view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
      return true;
    }
  }
}
