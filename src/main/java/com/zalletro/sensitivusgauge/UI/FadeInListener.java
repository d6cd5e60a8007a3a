/*
 * Sets the activity's spinningWorm alpha to each animated value. The animator must produce Float
 * values, or the cast fails.
 */
package com.zalletro.sensitivusgauge.UI;

import android.animation.ValueAnimator;

class FadeInListener implements ValueAnimator.AnimatorUpdateListener
{
    final FirmwareUpdateActivity activity;

    FadeInListener(FirmwareUpdateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        activity.spinningWorm.setAlpha((Float) valueAnimator.getAnimatedValue());
    }
}
