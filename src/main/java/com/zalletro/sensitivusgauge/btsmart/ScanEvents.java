package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothDevice;

class ScanEvents implements ScannerTask.ScannerCallback
{
    final BLEService service;

    ScanEvents(BLEService service)
    {
        this.service = service;
    }

    @Override
    public void onScanStopped()
    {
        // scanRunning tracks scanner activity here. The stop broadcast is skipped while
        // service.scanPending is set (another scan is queued).
        service.scanRunning = false;
        if (!service.scanPending) {
            service.broadcastAction("com.zalletro.action.scan.stop");
        }
    }

    @Override
    public void onScanStarted()
    {
        service.scanRunning = true;
        service.broadcastAction("com.zalletro.action.scan.start");
    }

    @Override
    public void onDeviceMatched(BluetoothDevice device) {
        service.broadcastParcelable("com.zalletro.action.scan.found", "com.zalletro.device", device);
    }
}
