/*
 * Builds a 400 ms translate animation that starts on the given layout as soon as it is created.
 * When it ends, it sets the layout's left margin and start gravity. Fill-after is off, so the
 * translation is not kept after the end, and the new margin is what holds the layout in its final
 * position.
 */
package com.ralvotra.horizonwebref.free;

import android.app.Activity;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class SlideAnimation extends TranslateAnimation implements Animation.AnimationListener {
    private LinearLayout layout;
    /**
     * Applied as a pixel margin in onAnimationEnd. It is stored before the animation starts
     * because that callback reads it.
     */
    private int leftMargin;

        SlideAnimation(
                Activity activity,
                LinearLayout newLayout,
                int newLeftMargin,
                int fromXType,
                float fromXValue,
                int toXType,
                float toXValue,
                int fromYType,
                float fromYValue,
                int toYType,
                float toYValue
        ) {
            super(fromXType, fromXValue, toXType, toXValue,
                    fromYType, fromYValue, toYType, toYValue);
            layout = newLayout;
            leftMargin = newLeftMargin;
            setDuration(400);
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setAnimationListener(this);
            // Starting here means creating the object is enough to run it, so both fields must be
            // assigned above.
            layout.startAnimation(this);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // The layout's parent must be a FrameLayout, since any other params type makes this
            // cast throw.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.leftMargin = leftMargin;
            layoutParams.gravity = Gravity.START;
            // The finished animation is detached from the view before the new margin and gravity
            // are applied and the layout is requested.
            layout.clearAnimation();
            layout.setLayoutParams(layoutParams);
            layout.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
}
