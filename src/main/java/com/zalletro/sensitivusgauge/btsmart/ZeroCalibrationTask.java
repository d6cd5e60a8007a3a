/*
 * Runs one zero calibration on the connection and reports the result through the callback. On
 * IOException or BleException it reports zero value 0 with success false.
 */
package com.zalletro.sensitivusgauge.btsmart;

import java.io.IOException;

class ZeroCalibrationTask implements Runnable
{
    private final BikeSensorProtocol connection;
    private final ZeroCalibrationCallback callback;

    ZeroCalibrationTask(BikeSensorProtocol connection, ZeroCalibrationCallback callback)
    {
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // These defaults are what the callback receives when calibrateZero throws one of the
        // caught exceptions.
        int zeroValue = 0;
        boolean success = false;
        try
        {
            zeroValue = connection.calibrateZero();
            // success is set only after calibrateZero returns normally.
            success = true;
        }
        catch (IOException | BleException e)
        {
            // failure is reported through the callback
        }

        callback.onZeroResult(zeroValue, success);
    }

    interface ZeroCalibrationCallback
    {
        void onZeroResult(int zerovalue, boolean success);
    }
}
