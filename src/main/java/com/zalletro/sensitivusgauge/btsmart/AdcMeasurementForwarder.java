/*
 * Turns each ADC reading reported by an AdcReadTask into a local broadcast, sent through the
 * service's LocalBroadcastManager so only receivers in the same process get it.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.Intent;

class AdcMeasurementForwarder implements AdcReadTask.AdcListener {

    final BLEService service;

    AdcMeasurementForwarder(BLEService service) {
        this.service = service;
    }

    @Override
    public void onAdcMeasured(int[] adcData, float[] acceleration) {
        Intent intent = new Intent("com.zalletro.adc_measured");
        intent.putExtra("com.zalletro.extra.adc_values", adcData);
        // The acceleration extra is left out when null, so receivers can tell a missing
        // accelerometer reading by its absence.
        if (acceleration != null) {
            intent.putExtra("com.zalletro.extra.acc_values", acceleration);
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }
}
