package com.zalletro.sensitivusgauge.btsmart;

/**
 * Carries firmware update events into the service state and its foreground notification.
 */
class UpdateEvents implements FirmwareUpdateTask.FirmwareUpdateCallback {
    final BLEService service;

    UpdateEvents(BLEService service) {
        this.service = service;
    }

    @Override
    public void onPrepare() {
        // recording holds back the connect and disconnect broadcasts in BleServiceEvents while the
        // update runs.
        service.recording = true;
        service.broadcastAction("com.zalletro.update.started");
        // onProgress reuses id 2, so the same notification is updated in place.
        service.startForeground(2, service.buildUpdateNotification(0));
    }

    @Override
    public void onAbort() {
        service.broadcastAction("com.zalletro.unpaired");
    }

    @Override
    public void onFinished(boolean didSucceed) {
        service.recording = false;
        service.stopForeground(true);
        // Success adds success=0. Failure sends the action with no extras.
        if (didSucceed) {
            service.broadcastInt("com.zalletro.update.completed", "success", 0);
        } else {
            service.broadcastAction("com.zalletro.update.completed");
        }
        // Replays the connection state whose broadcasts were held back during the update.
        if(service.isConnected() ) {
            service.connectionListener.onWarning(service.bleConnection.getDeviceName(), service.bleConnection.isInBootloader());
        } else {
            service.connectionListener.onStatus(service.bleConnection.getDeviceName());
        }
    }

    @Override
    public void onProgress(int progress) {
        service.setUpdateProgress(progress);
        service.notificationManager.notify(2, service.buildUpdateNotification(progress));
    }
}
