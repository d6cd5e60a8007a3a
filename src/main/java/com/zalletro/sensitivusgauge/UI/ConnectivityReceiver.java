/*
 * Listens for network connectivity changes and has the settings fragment re-evaluate its download
 * preference each time one arrives.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives network connectivity changes
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final SettingsActivity.SettingsFragment fragment;

    ConnectivityReceiver(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, a null action and any action other than CONNECTIVITY_ACTION are all
        // ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    fragment.updateDownloadPreference();
                    break;
            }
        }
    }
}
