/*
 * Reports the outcome of applying a compensation table through one broadcast action, sent on both
 * success and failure.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.Intent;
import android.util.Log;

class CompensationTableCallback implements SetIntArrayTask.IntArrayCallback {
    final BLEService service;

    CompensationTableCallback(BLEService service) {
        this.service = service;
    }

    @Override
    public void onIntArrayApplied(int[] intArray) {
        Intent intent = new Intent("com.zalletro.compensation.torque.set.completed");
        intent.putExtra("com.zalletro.extra.compensation_table", intArray);
        // Success carries the applied array and success=1; failure goes through
        // service.broadcastAction without these two extras.
        intent.putExtra("success", 1);
        android.support.v4.content.LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public void onFailure() {
        Log.d("SGBLEService", "Setting compensation table failed");
        service.broadcastAction("com.zalletro.compensation.torque.set.completed");
    }
}
