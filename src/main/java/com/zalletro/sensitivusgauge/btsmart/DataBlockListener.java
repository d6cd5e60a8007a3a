/*
 * Hands anomaly record blocks drained from the sensor to AnomalyUploader, tagged with the device
 * address the service reports.
 */
package com.zalletro.sensitivusgauge.btsmart;

import com.zalletro.sensitivusgauge.metrics.AnomalyUploader;

class DataBlockListener implements DrainAnomalyTask.DrainCallback {
    final BLEService service;

    DataBlockListener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onRecordsDrained(byte[][] blocks) {
        AnomalyUploader.uploadAnomalies(service.getDeviceAddress(), blocks);
    }
}
