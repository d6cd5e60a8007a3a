/*
 * Runs a callback on the main thread every period milliseconds through one shared main-looper
 * Handler, with TimerTick rescheduling itself after each run.
 */
package com.zalletro.sensitivusgauge.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class PeriodicTimer {

    private boolean scheduled = false;
    final Runnable tick = new TimerTick(this);
    final Runnable callback;
    final int period;
    /**
     * Absolute uptime of the next tick. Advancing it by period from the start time keeps ticks on
     * a fixed grid, so a slow callback does not push later ticks back.
     */
    long nextTime;

    static final Handler handler = new Handler(Looper.getMainLooper());

    public PeriodicTimer(int period, Runnable callback) {
        this.period = period;
        this.callback = callback;
    }

    public void start() {
        // Calling start a second time posts no extra tick.
        if (!this.scheduled) {
            this.scheduled = true;
            this.nextTime = SystemClock.uptimeMillis() + this.period;
            handler.postAtTime(this.tick, this.nextTime);
        }
    }

    public void stop() {
        handler.removeCallbacks(this.tick);
        this.scheduled = false;
    }
}
