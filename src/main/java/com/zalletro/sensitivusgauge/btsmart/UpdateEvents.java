/*
 * Reacts to firmware update progress. Start sets updating and shows a foreground notification,
 * progress updates that notification, and finish clears the flag and stops the foreground. Finish
 * then replays a connect or a disconnect that matches the current link, so the events that
 * BleServiceEvents held back during the update get through.
 */
package com.zalletro.sensitivusgauge.btsmart;

class UpdateEvents implements FirmwareUpdateTask.FirmwareUpdateCallback {
    final BLEService service;

    UpdateEvents(BLEService service) {
        this.service = service;
    }

    @Override
    public void onPrepare() {
        // updating holds back the connect and disconnect broadcasts in BleServiceEvents while the
        // update runs.
        service.updating = true;
        service.broadcastAction("com.zalletro.update.started");
        // onProgress reuses id 2, so the same notification is updated in place.
        service.startForeground(2, service.buildUpdateNotification(0));
    }

    @Override
    public void onUnpaired() {
        service.broadcastAction("com.zalletro.unpaired");
    }

    @Override
    public void onFinished(boolean didSucceed) {
        service.updating = false;
        service.stopForeground(true);
        if (didSucceed) {
            // Success is told apart by the presence of the success extra, whose value is 0; the
            // failure broadcast carries no extras.
            service.broadcastInt("com.zalletro.update.completed", "success", 0);
        } else {
            service.broadcastAction("com.zalletro.update.completed");
        }
        // The replay follows the connection state at the moment the update finishes, not the
        // events seen during the update.
        if(service.isConnected() ) {
            service.connectionListener.onConnected(service.bleConnection.getDeviceAddress(), service.bleConnection.isInBootloader());
        } else {
            service.connectionListener.onDisconnected(service.bleConnection.getDeviceAddress());
        }
    }

    @Override
    public void onProgress(int progress) {
        service.setUpdateProgress(progress);
        service.notificationManager.notify(2, service.buildUpdateNotification(progress));
    }
}
