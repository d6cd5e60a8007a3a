/*
 * Writes an int array to the device as its compensation table. It reports through
 * IntArrayCallback: the same array on success, or onFailure if the write throws an IO, BLE or
 * argument error.
 */
package com.zalletro.sensitivusgauge.btsmart;

import java.io.IOException;

class SetIntArrayTask implements Runnable {
    private final int[] params;
    private final IntArrayCallback callback;
    private final DeviceConnection connection;

    SetIntArrayTask(DeviceConnection connection, int[] params, IntArrayCallback callback) {
        this.connection = connection;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            connection.writeCompensationTable(params);
            callback.onIntArrayApplied(params);
        } catch (IOException|BleException|IllegalArgumentException e) {
            callback.onFailure();
        }
    }

    interface IntArrayCallback {
        void onIntArrayApplied(int[]params);
        void onFailure();
    }
}
