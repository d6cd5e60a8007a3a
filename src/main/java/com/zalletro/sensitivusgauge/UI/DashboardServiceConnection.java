/*
 * Stores the subscription service on the dashboard activity once the bind succeeds, then starts a
 * subscription check, and clears the reference when the service goes away.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.license.SubscriptionService;

class DashboardServiceConnection implements ServiceConnection {
    final DashboardActivity activity;

    DashboardServiceConnection(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must come from the subscription service in this process, or the cast throws.
        SubscriptionService.LocalBinder binder = (SubscriptionService.LocalBinder)service;
        activity.subscriptionService = binder.getService();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.getBoolean("raw_logging", false);

        BLEService.isReady();

        // Runs only after the service reference is set.
        activity.checkSubscription();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Other code tests this reference for null before using the service, for example the
        // licence-check menu state.
        activity.subscriptionService = null;
    }
}
