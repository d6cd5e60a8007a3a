/*
 * Refreshes a DeveloperUpdateFragment from connection broadcasts. The connect and info-changed
 * actions reload version information and redraw the fragment, while disconnect clears its update
 * list. It reads the fragment's service field, which ActivityServiceConnection sets and clears,
 * and passes null version information when no service is bound.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;

/** Broadcast receiver for connection changes and firmware updates */
class ConnectionBroadcastReceiver extends BroadcastReceiver {
    final DeveloperUpdateFragment owner;

    ConnectionBroadcastReceiver(final DeveloperUpdateFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        DeviceVersionInformation ver;

        // A switch on a null String throws NullPointerException, so an intent without an action is
        // ignored here.
        if (action == null) {
            return;
        }

        // Actions not listed in the cases below fall through the switch and are ignored.
        switch (action) {
            case "com.zalletro.action.connect.connected": {
                if (owner.service != null) {
                    ver = owner.service.getVersionInformation();
                } else {
                    ver = null;
                }

                owner.populateUpdates(ver);
                owner.showDeviceInfo(ver);
                break;
            }

            case "com.zalletro.action.connect.disconnected": {
                // No version lookup is needed here; the fragment just empties its list.
                owner.clearUpdates();
                break;
            }

            case "com.zalletro.update.infochanged": {
                if (owner.service != null) {
                    ver = owner.service.getVersionInformation();
                } else {
                    ver = null;
                }

                owner.populateUpdates(ver);
                owner.showDeviceInfo(ver);
                break;
            }
        }
    }
}
