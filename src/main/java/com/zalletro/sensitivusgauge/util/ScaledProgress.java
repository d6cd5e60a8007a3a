/*
 * Forwards a step's 0..100 progress to a parent listener as a slice that starts at base and spans
 * range percent.
 */
package com.zalletro.sensitivusgauge.util;

public class ScaledProgress implements ProgressListener {
    private final ProgressListener target;
    private final int base;
    private final int range;

    public ScaledProgress(ProgressListener target, int base, int range) {
        this.target = target;
        this.base = base;
        this.range = range;
        if (base + range > 100) {
            throw new IllegalArgumentException("Sum of percentBase and percentRange must be less or equal to 100");
        }
    }

    @Override
    public void onProgress(int percentage) {
        // Uses integer math, e.g. base 40, range 50 and input 50 give 40 + 2500/100 = 65; any
        // fraction is truncated.
        target.onProgress(base + percentage * range / 100);
    }
}
