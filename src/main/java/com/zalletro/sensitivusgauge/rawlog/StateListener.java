/*
 * Starts the logger's periodic status timer when elapsed counting starts and stops it when
 * counting stops.
 */
package com.zalletro.sensitivusgauge.rawlog;

class StateListener implements ElapsedTimer.ElapsedListener {

    final RawLogger owner;

    StateListener(RawLogger owner) {
        this.owner = owner;
    }

    @Override
    public void onInactive() {
        owner.timer.stop();
    }

    @Override
    public void onActive() {
        owner.timer.start();
    }
}
