/*
 * Listens for the local device-info-changed broadcast from RawCollectComponent and tells its
 * logger to refresh the device details.
 */
package com.zalletro.sensitivusgauge.metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;

class VersionInfoReceiver extends BroadcastReceiver {
    final RawCollectComponent component;

    VersionInfoReceiver(RawCollectComponent component) {
        this.component = component;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.zalletro.update.infochanged".equals(action)) {
            component.collector.refreshDeviceInfo();
            boolean recording = component.collector.isEnabled();
            // While a recording is on, adds the hardware type from the new version info to the
            // component's list; recordHardwareId ignores types already in the list.
            if (recording) {
                DeviceVersionInformation versionInfo = component.service.getVersionInformation();
                if (versionInfo != null)
                    component.recordHardwareId(versionInfo.hardwareType);
            }
        }
    }
}
