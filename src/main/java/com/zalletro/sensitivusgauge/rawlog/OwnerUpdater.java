/*
 * Runs on each tick of RawLogger's periodic timer and pushes the current elapsed seconds into the
 * logger's status.
 */
package com.zalletro.sensitivusgauge.rawlog;

class OwnerUpdater implements Runnable {

    final RawLogger owner;

    OwnerUpdater(RawLogger owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int elapsed = owner.elapsed.getElapsed();
        owner.setStatus(elapsed);
    }
}
