/*
 * Binds a DeveloperUpdateFragment to the local BLEService. On connect it stores the service on the
 * fragment and refreshes the fragment's update list and device info. On disconnect it clears the
 * reference.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;

/** Implements a service connection to handle BLE service callbacks */
class ActivityServiceConnection implements ServiceConnection {
    final DeveloperUpdateFragment owner;

    ActivityServiceConnection(final DeveloperUpdateFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        DeviceVersionInformation ver;
        // The cast holds only for an in-process binding that returns BLEService.LocalBinder; any
        // other binder type makes it throw ClassCastException.
        owner.service = ((BLEService.LocalBinder) service).getService();

        if (owner.service != null) {
            ver = owner.service.getVersionInformation();
        } else {
            ver = null;
        }

        owner.populateUpdates(ver);
        owner.showDeviceInfo(ver);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        owner.service = null;
    }
}
