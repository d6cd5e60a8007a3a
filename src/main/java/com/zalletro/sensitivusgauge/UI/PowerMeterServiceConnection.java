/*
 * Links an activity to the local BLEService. On connect it casts the binder to
 * BLEService.LocalBinder, stores the service in the owner's bleService field and only then calls
 * onContentReady. On disconnect it clears that field.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalletro.sensitivusgauge.btsmart.BLEService;

class PowerMeterServiceConnection implements ServiceConnection {
    final BaseActivity owner;

    PowerMeterServiceConnection(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        BLEService.LocalBinder binder = (BLEService.LocalBinder)service;
        owner.bleService = binder.getService();
        owner.onContentReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.bleService = null;
    }
}
