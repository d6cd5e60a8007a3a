/*
 * Receives readMemory results for one MemoryReadTask. Data goes straight to the task's listener as
 * success, while each completion signal starts another read until retriesLeft runs out, and then
 * the listener is told of failure.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class ReadMemoryCallback implements BikeSensorProtocol.MemoryReadCallback {
    final MemoryReadTask task;

    ReadMemoryCallback(MemoryReadTask task) {
        this.task = task;
    }

    @Override
    public void onReadData(byte[] data) {
        // Success does not touch retriesLeft.
        task.listener.onReadSuccess(task.request, data);
    }

    @Override
    public void onReadComplete() {
        // With retriesLeft at 3 this allows three re-reads, but a re-read that throws reports
        // failure at once.
        if (task.retriesLeft > 0) {
            --task.retriesLeft;
            try {
                task.device.readMemory(
                        task.request.getBaseAddress(),
                        task.request.getLength(),
                        task.readCallback
                );
            } catch (IOException | BleException e) {
                Log.d("ReadMemoryAsyncTask", "ReadMemoryAsyncTask failed: " + e.getMessage());
                task.listener.onReadFailed(task.request);
            }
        } else {
            Log.e("ReadMemoryAsyncTask", "Failed reading memory after multiple attempts");
            task.listener.onReadFailed(task.request);
        }
    }
}
