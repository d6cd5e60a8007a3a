/*
 * Reacts to changes of the raw_logging preference by switching BLEService's foreground mode, raw
 * collector, ride statistics, FTP tracker and ride timer to the new value together.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.SharedPreferences;

class RawLoggingPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final BLEService service;

    RawLoggingPreferenceListener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("raw_logging".equals(key)) {
            boolean rawLogging = prefs.getBoolean("raw_logging", false);

            service.setForegroundMode(rawLogging);
            service.rawCollector.setRecording(rawLogging);
            service.rideStats.setEnabled(rawLogging);
            service.ftpTracker.setEnabled(rawLogging);
            service.rideTimer.setActive(rawLogging);
            // When logging is turned off, the ride is saved only after every recorder has been
            // stopped.
            if (!rawLogging) {
                service.saveRide();
            }
        }
    }
}
