/*
 * On each ride-timer tick, broadcasts the elapsed seconds and, while BLEService is in foreground
 * mode, refreshes the recording notification with the whole minutes.
 */
package com.zalletro.sensitivusgauge.btsmart;

import com.zalletro.sensitivusgauge.metrics.RideTimer;

class TimeTickListener implements RideTimer.RideTimerListener {
    final BLEService service;

    TimeTickListener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onRideTimeChanged() {
        final int s = service.rideTimer.getDuration();
        // Integer division gives whole minutes; for example, 125 s gives minute 2.
        final int minute = s / 60;

        // refresh the notification when the minute count changes
        if (service.foreground && (minute == 0 || service.notifiedMinute != minute)) {
            // During minute 0 this runs on every tick; after that it runs once per minute, so 120
            // s and 121 s both give 2 and notify only once.
            service.notificationManager.notify(1, service.buildRecordingNotification(minute));
            service.notifiedMinute = minute;
        }
        service.broadcastInt("com.zalletro.raw.time_changed", "com.zalletro.extra.seconds", s);
    }
}
