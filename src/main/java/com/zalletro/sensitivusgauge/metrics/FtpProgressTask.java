package com.zalletro.sensitivusgauge.metrics;

/**
 * Run once a second by the tracker's timer. lastReportedFreeSlots holds the last free-slot count
 * sent, and the listener hears only when that count changes.
 */
class FtpProgressTask implements Runnable {
    final FtpSpeedTracker tracker;

    FtpProgressTask(FtpSpeedTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        int slots = tracker.getFreeSampleSlots();
        if (tracker.lastReportedFreeSlots != slots) {
            tracker.listener.onProgressUpdated(slots, tracker.completed);
            tracker.lastReportedFreeSlots = slots;
        }
    }
}
