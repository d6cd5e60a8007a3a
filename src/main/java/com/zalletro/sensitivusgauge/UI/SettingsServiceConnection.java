/*
 * ServiceConnection that hands the bound SubscriptionService to SettingsActivity's settings
 * fragment and sets it back to null on disconnect. The LocalBinder cast requires an in-process
 * binding to that service.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalletro.sensitivusgauge.license.SubscriptionService;

class SettingsServiceConnection implements ServiceConnection {
    final SettingsActivity activity;

    SettingsServiceConnection(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        SubscriptionService.LocalBinder binder = (SubscriptionService.LocalBinder) iBinder;
        activity.settingsFragment.setSubscriptionService(binder.getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        activity.settingsFragment.setSubscriptionService(null);
    }
}
