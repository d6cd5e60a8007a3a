/*
 * Broadcasts the end of a zero calibration; the zerovalue extra is present only on success, so
 * receivers must check zerosuccess first.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.Intent;

class CalibrationEndNotifier implements ZeroCalibrationTask.ZeroCalibrationCallback {
    final BLEService service;

    CalibrationEndNotifier(BLEService service) {
        this.service = service;
    }

    @Override
    public void onZeroResult(int zerovalue, boolean success) {
        Intent msg = new Intent("com.zalletro.calibrate.end");
        msg.putExtra("zerosuccess", success);
        if (success) {
            msg.putExtra("zerovalue", zerovalue);
        }

        service.broadcastIntent(msg);
    }
}
