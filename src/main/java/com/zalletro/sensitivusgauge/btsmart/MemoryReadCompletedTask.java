/*
 * Runs on an AsyncTask worker after a successful memory read and broadcasts the bytes with the
 * request id as a string, so receivers can match data to their ReadRequest.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.Intent;

import com.zalletro.sensitivusgauge.license.model.ReadRequest;

class MemoryReadCompletedTask implements Runnable {
    final byte[] data;
    final MemoryReadCallback callback;
    final ReadRequest request;

    MemoryReadCompletedTask(MemoryReadCallback callback, byte[] data, ReadRequest request) {
        this.callback = callback;
        this.data = data;
        this.request = request;
    }

    @Override
    public void run() {
        Intent intent = new Intent("com.zalletro.memory_read.completed");
        intent.putExtra("com.zalletro.memory_read.data", data);
        // A null request id would throw here before any broadcast.
        intent.putExtra("com.zalletro.memory_read.request_id", request.getRequestId().toString());
        callback.service.broadcastIntent(intent);
    }
}
