/*
 * Handler tick for PeriodicTimer that posts the next tick before calling the callback, so a
 * callback that calls stop() also removes that next tick.
 */
package com.zalletro.sensitivusgauge.util;

class TimerTick implements Runnable {
    final PeriodicTimer timer;

    TimerTick(PeriodicTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        this.timer.nextTime += this.timer.period;
        PeriodicTimer.handler.postAtTime(this.timer.tick, this.timer.nextTime);
        this.timer.callback.run();
    }
}
