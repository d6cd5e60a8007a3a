/*
 * Applies notification settings as bit sets: mask selects which settings change and flags gives
 * their new values.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class NotificationTask implements Runnable {

    private final BikeSensorProtocol device;
    private final int flags;
    private final int mask;

    NotificationTask(BikeSensorProtocol device, int flags, int mask) {
        this.device = device;
        this.flags = flags;
        this.mask = mask;
    }

    @Override
    public void run() {
        // bits outside 29 and 30 select indications; bit 29 toggles measurements, bit 30 notifications
        if ((mask & 0x9fffffff) != 0)
            try {
                device.enableIndications(flags & 0x9fffffff);
            } catch (IOException | BleException e) {
                Log.w("ApplyNotificationTask", e.getMessage());
            }
        // An indication failure is only logged and does not stop these changes; for example, mask
        // 0x20000000 with flags 0 turns measurements off and nothing else. A GattException from
        // setMeasurementEnabled skips setNotifications.
        try {
            if ((mask & 0x20000000) != 0)
                device.setMeasurementEnabled((flags & 0x20000000) != 0);
            if ((mask & 0x40000000) != 0)
                device.setNotifications((flags & 0x40000000) != 0);
        } catch (GattException ignored) { }
    }
}
