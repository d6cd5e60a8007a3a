/*
 * Relays a completed specialization from SetSpecializedTask: it logs the category and has
 * BLEService broadcast an intent carrying the category and the minimum firmware major and minor.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.Intent;
import android.util.Log;

class SpecializedListener implements SetSpecializedTask.SpecializedCallback {
    final BLEService service;

    SpecializedListener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onSpecialized(byte subscriptionCategory, byte minimumFirmwareMajor, byte minimumFirmwareMinor) {
        Log.d("SGBLEService", "Specialized to " + subscriptionCategory);
        Intent i = new Intent("com.zalletro.specialized");
        // These extras are put as bytes, so receivers must read them with getByteExtra.
        i.putExtra("com.zalletro.extra.subscription_category", subscriptionCategory);
        i.putExtra("com.zalletro.extra.minfirmware.major", minimumFirmwareMajor);
        i.putExtra("com.zalletro.extra.minfirmware.minor", minimumFirmwareMinor);
        service.broadcastIntent(i);
    }
}
