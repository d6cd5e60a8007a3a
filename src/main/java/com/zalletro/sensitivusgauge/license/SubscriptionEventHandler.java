/*
 * Turns state machine callbacks into app broadcasts, BLEService requests and a trace of state
 * names kept on the service. Device queries first try data already held by BLEService and answer
 * the machine synchronously when it exists; otherwise they only issue a BLE request. Access goes
 * through service.subscriptionManager.
 */
package com.zalletro.sensitivusgauge.license;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.BikeSensorProtocol;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.data.TraceEntry;

import java.util.Date;

/**
 *
 * Handles the listener callbacks of the state machine
 */

class SubscriptionEventHandler implements LicenseStateMachine.StateMachineListener {
    final SubscriptionService service;

    SubscriptionEventHandler(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onSubscriptionChecked(boolean success) {
        // The flag is not forwarded; receivers only learn that the checked state changed.
        service.broadcastAction("com.zalletro.subscription.check");
    }

    @Override
    public void onProcessingChanged(boolean success) {
        android.util.Log.d("SubscriptionService", "Processing changed completed");
        if (success) {
            service.broadcastAction("com.zalletro.processing.completed");
        } else {
            // Failure uses the same action as success, plus a server_fail extra with a null value,
            // so a single receiver handles both.
            service.broadcastExtra("com.zalletro.processing.completed", "com.zalletro.server_fail", null);
        }
    }

    @Override
    public void onAskSubscription() {
        service.broadcastAction("com.zalletro.subscription.ask");
    }

    @Override
    public void onAskSubscriptionRetry() {
        // All three prompt callbacks send the same ask action, so receivers must tell the prompt
        // apart through the machine's isPrompt methods.
        service.broadcastAction("com.zalletro.subscription.ask");
    }

    @Override
    public void startPowermeterScan() {
        // The scan result returns to the machine through onRenewDone.
        BLEService.requestRenew(service, 15);
    }

    @Override
    public void unlockPowermeter() {
        BLEService.requestMakePermanent(service);
    }

    @Override
    public void onProcessingStarted() {
        android.util.Log.d("SubscriptionService", "Processing started");
        service.broadcastAction("com.zalletro.processing.started");
    }

    @Override
    public void onAskSubscriptionRefresh() {
        service.broadcastAction("com.zalletro.subscription.ask");
    }

    /**
     * Appends the new state with a millisecond timestamp. Old entries are dropped first, so the
     * queue holds at most 100, with the oldest first.
     */
    @Override
    public void onStateChanged(String state) {
        // keep at most 100 trace entries
        while (service.requestQueue.size() >= 100)
            service.requestQueue.removeFirst();

        TraceEntry entry = new TraceEntry();
        entry.what = state;
        entry.time = new Date().getTime();
        service.requestQueue.addLast(entry);
    }

    /**
     * The local variable shadows the service field, hence this.service below.
     */
    @Override
    public void onLoadDeviceVersion() {
        BLEService service = BLEService.getInstance();

        DeviceVersionInformation info = (service != null)
                ? service.getVersionInformation() : null;

        // Cached version information answers the machine immediately; otherwise only a version
        // request is issued.
        if (info != null) {
            this.service.subscriptionManager.onInfoStatus(info.clientCode);
        } else {
            BLEService.requestVersions(this.service);
        }
    }

    /**
     * The permanent-licence flag from a known connection status is passed on at once; without a
     * status the device is asked for it.
     */
    @Override
    public void onLoadLicenceStatus() {
        BikeSensorProtocol.TripStatus status = BLEService.getConnectionStatus();

        if (status != null) {
            service.subscriptionManager.onSubscriptionStatus(status.hasPermanentLicence);
        } else {
            BLEService.requestSubscriptionStatus(service);
        }
    }
}
