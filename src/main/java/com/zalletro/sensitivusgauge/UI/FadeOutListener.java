/*
 * Copies each animated Float onto the spinningWorm alpha. Once the alpha reaches exactly zero, it
 * cancels the activity's separate spin animator so the hidden view stops rotating.
 */
package com.zalletro.sensitivusgauge.UI;

import android.animation.ValueAnimator;

class FadeOutListener implements ValueAnimator.AnimatorUpdateListener
{
    final FirmwareUpdateActivity activity;

    FadeOutListener(FirmwareUpdateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        Float value = (Float) valueAnimator.getAnimatedValue();
        activity.spinningWorm.setAlpha(value);

        // The comparison is exact, so the spin stops only if the animator's final value is exactly
        // 0.0f.
        if (value.floatValue() == 0.0f)
        {
            // Fully faded out, stop the spinning
            activity.spinAnimator.cancel();
        }
    }
}
