/*
 * Receives connection broadcasts for the firmware dialog. Only the connected and disconnected
 * actions matter, and a null action is ignored.
 */
package com.zalletro.sensitivusgauge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectionReceiver extends BroadcastReceiver {

    final SelectFirmwareUpdateFragment fragment;

    ConnectionReceiver(SelectFirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.zalletro.action.connect.connected":
                case "com.zalletro.action.connect.disconnected":
                    // Both actions share this path because updateTitle reads the connection state
                    // from the service itself.
                    fragment.updateTitle();
                    break;
            }
        }
    }
}
