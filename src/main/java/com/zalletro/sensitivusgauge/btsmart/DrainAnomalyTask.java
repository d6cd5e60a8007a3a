/*
 * Copies every anomaly record off the sensor, hands the full set to a callback and then erases the
 * records on the device. It runs as a queued task and yields whenever the TaskQueue has other
 * work, re-enqueueing itself. The array and the index are kept in fields, so each rerun resumes at
 * the next unread record.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class DrainAnomalyTask implements Runnable {

    interface DrainCallback {
        void onRecordsDrained(byte[][] records);
    }
    private final BikeSensorProtocol device;
    private final DrainCallback callback;
    private final TaskQueue scheduler;
    private byte[][] anomalyRecords;
    private int recordIndex = 0;
    /**
     * Limits only the check at the start of run; once it reaches 0 the start no longer defers, but
     * the loop below still does.
     */
    int postponeCount = 100;


    DrainAnomalyTask(BikeSensorProtocol device, DrainCallback callback, TaskQueue scheduler) {
        this.device = device;
        this.callback = callback;
        this.scheduler = scheduler;
    }

    private void drainNextRecord() throws BleException, IOException {
        anomalyRecords[recordIndex] = device.getAnomalyRecord(recordIndex);
        // The index advances only after a successful read, so no record index is skipped.
        recordIndex++;
    }

    @Override
    public void run() {
        try {
            if (scheduler.hasPendingTasks() && postponeCount > 0) {
                --postponeCount;
                Log.d("DrainAnomalyTask", "DrainAnomalities: Postpone drain");
                scheduler.enqueue(this);
                return;
            }

            if (anomalyRecords == null) {
                int count = device.readAnomalyRecordCount();
                Log.d("DrainAnomalyTask", "DrainAnomalities: Device has " + count + " anomaly records");
                if (count > 0) {
                    anomalyRecords = new byte[count][];
                }
                // A count of 0 or less leaves the array null, so the task ends with no callback
                // and no erase.
                if (anomalyRecords == null) {
                    return;
                }
            }

            while (recordIndex < anomalyRecords.length) {
                if (scheduler.hasPendingTasks()) {
                    Log.d("DrainAnomalyTask", "DrainAnomalities: Postpone drain");
                    scheduler.enqueue(this);
                    return;
                }

                drainNextRecord();
            }
            callback.onRecordsDrained(anomalyRecords);
            device.eraseAnomalyRecords();
        } catch (IOException | BleException e) {
            Log.w("DrainAnomalyTask", "DrainAnomalities: " + e.getMessage());
        }
    }
}
