package com.zalletro.sensitivusgauge.btsmart;

import android.os.AsyncTask;
import android.util.Log;

import com.zalletro.sensitivusgauge.license.model.ReadRequest;

/**
 * On failure it drops the request and starts the one now at the head of readRequests.
 */
class MemoryReadCallback implements MemoryReadTask.MemoryReadListener {
    final BLEService service;

    MemoryReadCallback(BLEService service) {
        this.service = service;
    }

    private void startNextRequest() {
        // An empty list ends the chain, so no further read is enqueued.
        if (!this.service.readRequests.isEmpty()) {
            Log.d("SGBLEService", "Starting next memory read request");
            service.enqueueCommand(new MemoryReadTask(service.bleConnection, service.readRequests.get(0), service.memoryReadListener));
        }
    }

    @Override
    public void onReadSuccess(ReadRequest request, byte[] data) {
        Log.d("SGBLEService", "Read memory completed");
        // On success the request stays in readRequests and no next read starts from here.
        AsyncTask.execute(new MemoryReadCompletedTask(this, data, request));
    }

    @Override
    public void onReadFailed(ReadRequest request) {
        Log.w("SGBLEService", "Read memory failed");
        service.readRequests.remove(request);
        startNextRequest();
    }
}
