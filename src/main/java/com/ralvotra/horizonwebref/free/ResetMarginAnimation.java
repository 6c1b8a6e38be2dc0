/*
 * Builds a 400 ms translate animation whose listener callbacks do nothing. Creating it sets the
 * layout's left and right margins to zero at once, before the caller starts any animation. The
 * constructor does not start the animation itself.
 */
package com.ralvotra.horizonwebref.free;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class ResetMarginAnimation extends TranslateAnimation implements Animation.AnimationListener {
    ResetMarginAnimation(LinearLayout layout, int rightMargin, int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue,
                fromYType, fromYValue, toYType, toYValue);
        setDuration(400);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimationListener(this);

        // The layout's parent must be a FrameLayout, because these params are cast to that type
        // and any other parent throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.rightMargin = 0;
        layoutParams.leftMargin = 0;
        layout.setLayoutParams(layoutParams);
        layout.requestLayout();
    }

    @Override
    public void onAnimationEnd(Animation animation) {}
    @Override
    public void onAnimationRepeat(Animation animation) {}
    @Override
    public void onAnimationStart(Animation animation) {}
}
