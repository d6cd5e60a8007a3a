/*
 * A Runnable that calls reconnect on the ConnectionGuide it was created with, so a reconnect can
 * be passed wherever a Runnable is accepted.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

class StepRunnable implements Runnable {

    final ConnectionGuide step;

    StepRunnable(ConnectionGuide step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.reconnect();
    }
}
