/*
 * Reads the ADC channels and then the accelerometer from the device, on whatever thread runs this
 * task, and hands both results to one AdcListener.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class AdcReadTask implements Runnable {

    public interface AdcListener {
        void onAdcMeasured(int[] adcData, float[] acceleration);
    }

    private final BikeSensorProtocol device;
    private final AdcListener listener;

    AdcReadTask(BikeSensorProtocol device, AdcListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            float[] acceleration = null;
            Log.d("GetADCMeasurement", "Reading ADC");
            int[] adc = device.readAdc();
            Log.d("GetADCMeasurement", "Reading accelerometer");
            // A BleException from the accelerometer is swallowed, so the ADC values still reach
            // the listener, with null acceleration.
            try {
                acceleration = device.readAccelerometer();
            } catch (BleException ignored) { }
            Log.d("GetADCMeasurement", "Read accelerometer");
            listener.onAdcMeasured(adc, acceleration);
        } catch (BleException | IOException e) {
            e.printStackTrace();
        }
    }
}
