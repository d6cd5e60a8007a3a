/*
 * Turns FtpSpeedTracker updates into local broadcasts from BLEService: the average power and
 * completion flag go out under the changed action, and the remaining seconds and completion flag
 * go out under the time-changed action.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.Intent;

import com.zalletro.sensitivusgauge.metrics.FtpSpeedTracker;

class Ftp20Listener implements FtpSpeedTracker.FtpListener {
    final BLEService service;

    Ftp20Listener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onAverageUpdated(int avg, boolean isFinal) {
        Intent i = new Intent("com.zalletro.ftp20.changed");
        i.putExtra("com.zalletro.extra.ftp20.power", avg);
        i.putExtra("com.zalletro.extra.ftp20.completed", isFinal);
        // LocalBroadcastManager keeps these intents inside the app process, so only in-app
        // receivers see them.
        android.support.v4.content.LocalBroadcastManager.getInstance(service).sendBroadcast(i);
    }

    @Override
    public void onProgressUpdated(int secs, boolean over) {
        Intent i = new Intent("com.zalletro.ftp20.time_changed");
        i.putExtra("com.zalletro.extra.ftp20.remaining_seconds", secs);
        i.putExtra("com.zalletro.extra.ftp20.completed", over);
        android.support.v4.content.LocalBroadcastManager.getInstance(service).sendBroadcast(i);
    }
}
