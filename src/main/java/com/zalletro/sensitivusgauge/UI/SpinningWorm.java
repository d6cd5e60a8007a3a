package com.zalletro.sensitivusgauge.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The worm on the firmware update screen. Its image comes from the layout; the activity's
 * animators turn and fade it.
 */
public class SpinningWorm extends ImageView {
    public SpinningWorm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
