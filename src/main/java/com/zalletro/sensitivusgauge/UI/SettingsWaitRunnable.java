/*
 * Deferred task that moves the settings fragment's backdoor state to Wait.
 */
package com.zalletro.sensitivusgauge.UI;

class SettingsWaitRunnable implements Runnable {
    final SettingsActivity.SettingsFragment settings;

    SettingsWaitRunnable(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        settings.backdoorState = SettingsActivity.SettingsFragment.BackdoorState.Wait;
    }
}
