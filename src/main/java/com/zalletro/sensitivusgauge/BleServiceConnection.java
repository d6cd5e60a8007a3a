/*
 * Hands the bound BLEService to the fragment. On connect it unwraps the local binder, stores the
 * service and refreshes the title. On disconnect it clears the field, so updateTitle reads the
 * state as not connected.
 */
package com.zalletro.sensitivusgauge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalletro.sensitivusgauge.btsmart.BLEService;

class BleServiceConnection implements ServiceConnection {

    final SelectFirmwareUpdateFragment fragment;

    BleServiceConnection(SelectFirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast assumes BLEService returns its LocalBinder from onBind.
        BLEService.LocalBinder binder = (BLEService.LocalBinder) iBinder;
        fragment.service = binder.getService();
        fragment.updateTitle();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        fragment.service = null;
    }
}
