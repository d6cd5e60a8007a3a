/*
 * Carries out the state machine's server requests synchronously through SubscriptionService and
 * reports each result straight back to service.subscriptionManager. Each request ends in exactly
 * one callback, either the matching success event or onServerFailure, so the machine never waits
 * on a request that has already finished. Licence responses are saved to LocalDatabase before the
 * machine is notified, so the cached lookups see them.
 */
package com.zalletro.sensitivusgauge.license;

import android.bluetooth.BluetoothAdapter;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.license.model.ApiResult;
import com.zalletro.sensitivusgauge.license.model.PowerMeter;

import java.io.IOException;
import java.util.Locale;

/**
 *
 * Handles all server requests of the state machine
 */

class ServerRequestHandler implements LicenseStateMachine.ServerActions {
    final SubscriptionService service;

    ServerRequestHandler(SubscriptionService service) {
        this.service = service;
    }

    /**
     * The refresh itself is done by the service; only the outcome is routed here.
     */
    @Override
    public void refreshSubscriptionList2() {
        try {
            service.refreshSubscriptionList();
            service.subscriptionManager.onUserRefreshDone();
        } catch (IOException e) {
            android.util.Log.e("SubscriptionService", "refreshSubscriptionList() failed: " + e.getMessage());
            service.subscriptionManager.onServerFailure();
        }
    }

    @Override
    public void createPowermeter(String address) {
        try {
            // The address is URL-encoded as given; case is not normalised, unlike in
            // assignSubscription.
            String path = String.format("/powermeter/%s/create", SubscriptionService.urlEncode(address));

            PowerMeter response = service.postJson(path, PowerMeter.class);
            LocalDatabase.savePowermeter(response);
            // Counts successful create responses; it is not incremented on failure or in
            // beginPowermeterUse.
            service.statusCode++;

            // The machine decides from its own state whether this is a user refresh or the initial
            // licence fetch.
            service.subscriptionManager.onPowermeterLicense(response);
        } catch (IOException e) {
            android.util.Log.e("SubscriptionService", e.getMessage());
            service.subscriptionManager.onServerFailure();
        }
    }

    @Override
    public void beginPowermeterUse(String address) {
        try {
            String path = String.format("/powermeter/%s/beginuse", SubscriptionService.urlEncode(address));

            PowerMeter response = service.postJson(path, PowerMeter.class);
            LocalDatabase.savePowermeter(response);
            service.subscriptionManager.onTrialStarted(response);
        } catch (IOException e) {
            service.subscriptionManager.onServerFailure();
            android.util.Log.e("SubscriptionService", e.getMessage());
        }
    }

    @Override
    public void assignSubscription(int subscription_id, String address) {
        try {
            // checkBluetoothAddress accepts only upper-case hex, so the address is upper-cased for
            // the check and lower-cased for the request.
            if (!BluetoothAdapter.checkBluetoothAddress(address.toUpperCase()))
                throw new IllegalArgumentException("Powermeter address is invalid");

            // A fixed locale keeps the subscription id formatted as plain ASCII digits.
            String path = String.format(Locale.ENGLISH, "/subscriptions/assign/%d?pmaddr=%s", subscription_id, SubscriptionService.urlEncode(address.toLowerCase()));

            ApiResult result = service.postJson(path, ApiResult.class);
            // A server-side refusal is turned into an IOException so it takes the same failure
            // path as a transport error.
            if (!result.isSuccess())
                throw new IOException("Assign subscription failed on server: " + result.getMessage());

            service.subscriptionManager.onAssignDone();
        } catch (Exception e) {
            android.util.Log.e("SubscriptionService", e.getMessage());
            service.subscriptionManager.onServerFailure();
        }
    }
}
