/*
 * Starts a device memory read for one ReadRequest and leaves the outcome to ReadMemoryCallback,
 * which retries and reports to the MemoryReadListener.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import com.zalletro.sensitivusgauge.license.model.ReadRequest;

import java.io.IOException;

public class MemoryReadTask implements Runnable {
    public interface MemoryReadListener {
        void onReadSuccess(ReadRequest memoryReadRequest, byte[] data);
        void onReadFailed(ReadRequest memoryReadRequest);
    }

    /**
     * Each task has one callback instance, so every retry reuses this task's request and retry
     * counter.
     */
    final BikeSensorProtocol.MemoryReadCallback readCallback = new ReadMemoryCallback(this);
    final ReadRequest request;
    final BikeSensorProtocol device;
    final MemoryReadListener listener;
    int retriesLeft;

    MemoryReadTask(BikeSensorProtocol device, ReadRequest request, MemoryReadListener listener) {
        this.device = device;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The counter is reset on each run and used up by ReadMemoryCallback.onReadComplete.
        retriesLeft = 3;
        try {
            device.readMemory(request.getBaseAddress(), request.getLength(), readCallback);
        } catch (IOException | BleException e) {
            Log.e("ReadMemoryAsyncTask", "ReadMemoryAsyncTask failed: " + e.getMessage());
            // A failed start goes through onReadComplete, so it takes the callback's retry path
            // instead of failing at once.
            readCallback.onReadComplete();
        }
    }
}
