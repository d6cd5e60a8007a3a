/*
 * Publishes the bound subscription service through PowerMeterApp's static fields. On connect it
 * stores the service taken from the local binder and sets the bound flag; on disconnect it clears
 * both.
 */
package com.zalletro.sensitivusgauge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalletro.sensitivusgauge.license.SubscriptionService;

class LicenseServiceConnection implements ServiceConnection {
    final PowerMeterApp app;

    LicenseServiceConnection(PowerMeterApp app) {
      this.app = app;
    }

    @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The cast works only for SubscriptionService's in-process LocalBinder.
      PowerMeterApp.subscriptionService =
          ((SubscriptionService.LocalBinder) iBinder).getService();
    PowerMeterApp.subscriptionServiceBound = true;
  }

    @Override
  public void onServiceDisconnected(ComponentName componentName) {
      PowerMeterApp.subscriptionService = null;
    PowerMeterApp.subscriptionServiceBound = false;
  }
}
