/*
 * Asks the device for its trip status on the calling thread; failures are only logged and nothing
 * is returned.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

public class LicenseStatusTask implements Runnable {

    private final BikeSensorProtocol device;

    LicenseStatusTask(BikeSensorProtocol device) {
        this.device = device;
    }

    @Override
    public void run() {
        try {
            device.readTripStatus();
        } catch (IOException|BleException e) {
            Log.d("GetLicenseStatus", e.getMessage());
        }
    }
}
