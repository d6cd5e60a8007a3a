/*
 * Worker loop for BLEService's command queue. It takes tasks in order under the queue's lock, runs
 * each one outside the lock so other threads can keep queueing, and stops at a null entry.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

class TaskQueueRunner implements Runnable {
    final BLEService service;

    TaskQueueRunner(BLEService service) {
        this.service = service;
    }

    @Override
    public void run() {
        for (;;) {
            final Runnable r;
            synchronized (service.commandQueue) {
                if (service.commandQueue.isEmpty()) {
                    try {
                        // The two-second timed wait only bounds the sleep; after any wakeup the
                        // loop checks the queue again.
                        service.commandQueue.wait(2000);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }
                r = service.commandQueue.removeFirst();
                // a null entry terminates the thread
                if (r == null) {
                    Log.i("SGBLEService", "Terminating BLE Service Thread");
                    return;
                }
                // Publishes the running scanner so BLEService can reach it, and clears the pending
                // flags as the task leaves the queue.
                if (r instanceof ScannerTask) {
                    service.scanner = (ScannerTask) r;
                    service.scanPending = false;
                }
                if (r instanceof DrainAnomalyTask) {
                    service.drainPending = false;
                }
            }
            Log.i("SGBLEService", "Run task " + r.toString());
            try {
                r.run();
            } catch (Exception e) {
                Log.e("SGBLEService", "Exception in task: " + e.getMessage());
                e.printStackTrace();
            }
            // Cleared after every task, so scanner refers to a ScannerTask only while that task
            // runs.
            service.scanner = null;
        }
    }
}
