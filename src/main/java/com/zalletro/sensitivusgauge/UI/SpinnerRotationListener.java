/*
 * Applies each animated Float as the spinningWorm rotation and also requests a layout pass on
 * every frame.
 */
package com.zalletro.sensitivusgauge.UI;

import android.animation.ValueAnimator;

class SpinnerRotationListener implements ValueAnimator.AnimatorUpdateListener
{
    final FirmwareUpdateActivity activity;

    SpinnerRotationListener(FirmwareUpdateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        activity.spinningWorm.setRotation((Float) valueAnimator.getAnimatedValue());
        activity.spinningWorm.requestLayout();
    }
}
