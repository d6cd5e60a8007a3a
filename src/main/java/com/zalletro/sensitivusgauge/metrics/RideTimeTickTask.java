/*
 * Forwards each tick of the ride timer's periodic timer to the timer's listener.
 */
package com.zalletro.sensitivusgauge.metrics;

class RideTimeTickTask implements Runnable {
    final RideTimer parent;

    RideTimeTickTask(RideTimer parent) {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        parent.listener.onRideTimeChanged();
    }
}
