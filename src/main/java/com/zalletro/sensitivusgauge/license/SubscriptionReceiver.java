/*
 * Turns local broadcasts into tasks on the owning service's taskQueue instead of doing the work
 * inside onReceive. Broadcasts cover connection changes, device version info, subscription status,
 * memory-read results, sign-in and sign-out, and refresh requests. Most actions become a call on
 * the LicenseStateMachine. Sign-in, sign-out, special-request refresh, subscription refresh and
 * memory-read results become calls on SubscriptionService itself. Values are read from the intent
 * now, on the receiving thread, and captured by each queued lambda. The service creates this
 * receiver as a field and registers it in its onCreate with a filter naming the same action
 * strings.
 */
package com.zalletro.sensitivusgauge.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;

import java.io.IOException;
import java.util.UUID;

/**
 * {@link BroadcastReceiver} for the events triggering new actions within the {@link SubscriptionService}.
 */
class SubscriptionReceiver extends BroadcastReceiver {
    /**
     * Simple call back to our parent service.
     */
    final SubscriptionService service;

    /**
     * Constructor. Attach this to the service that needs to be notified of the subscription events.
     * @param service
     */
    SubscriptionReceiver(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Dropping action-less intents matters here: a switch on a null String throws
        // NullPointerException.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.zalletro.action.connect.connected": {
                // Read before queueing and captured by the lambda. If the extra is absent this is
                // null, and connectPowermeter receives null.
                String btleAddress = intent.getStringExtra("BTLE_ADDRESS");
                service.taskQueue.enqueue(() ->
                        service.subscriptionManager.connectPowermeter(btleAddress));
                break;
            }
            case "com.zalletro.action.connect.disconnected": {

                // A disconnect clears the state machine, so the next connection starts from its
                // initial state.
                service.taskQueue.enqueue(service.subscriptionManager::reset);
                break;
            }
            case "com.zalletro.update.infochanged": {
                // Hands the device's client code to the state machine. The broadcast is ignored when it
                // carries no version information.
                DeviceVersionInformation deviceVersionInformation =
                        intent.getParcelableExtra("versioninformation");
                if (deviceVersionInformation != null) {
                    service.taskQueue.enqueue(() ->
                            service.subscriptionManager.onInfoStatus(deviceVersionInformation.clientCode));
                }
                break;
            }
            // The switch compares action strings exactly. This text must match, character for
            // character, the one added to the filter in SubscriptionService.onCreate.
            case "com.zalletro.subscripotionstatus.changed": {
                // When the extra is missing the status is treated as not permanent.
                boolean isPermanent = intent.getBooleanExtra("com.zalletro.extra.is_permanent", false);
                service.taskQueue.enqueue(() -> service.subscriptionManager.onSubscriptionStatus(isPermanent));
                break;
            }
            case "com.zalletro.subscription.renewed": {
                service.taskQueue.enqueue(service.subscriptionManager::onRenewDone);
                break;
            }
            case "com.zalletro.subscription.made_permanent": {
                service.taskQueue.enqueue(service.subscriptionManager::onPowermeterUnlocked);
                break;
            }
            case "com.zalletro.memory_read.completed": {
                byte [] responseBytes =
                        intent.getByteArrayExtra("com.zalletro.memory_read.data");
                // Parsed here, not in the task. A missing id makes UUID.fromString throw
                // NullPointerException, and a malformed one makes it throw
                // IllegalArgumentException, in both cases out of onReceive.
                UUID requestId =
                        UUID.fromString(intent.getStringExtra("com.zalletro.memory_read.request_id"));
                service.taskQueue.enqueue(() ->
                        service.postSpecialRequestResponse(requestId, responseBytes));
                break;
            }
            // These four actions are the service's own public constants. Other code can send them,
            // as sendRefreshBroadcast and sendSpecialActionsRefresh do.
            case SubscriptionService.SUBSCRIPTION_SIGNED_IN_BROADCAST: {
                service.taskQueue.enqueue(service::onSignedIn);
                break;
            }
            case SubscriptionService.SUBSCRIPTION_SIGNED_OUT_BROADCAST: {
                service.taskQueue.enqueue(service::onSignedOut);
                break;
            }
            case SubscriptionService.SUBSCRIPTION_REFRESH_SPECIAL_ACTIONS_BROADCAST: {
                service.taskQueue.enqueue(service::onSpecialActionsRefresh);
                break;
            }
            case SubscriptionService.SUBSCRIPTION_REFRESH_BROADCAST: {
                // refreshSubscriptionList throws IOException when the user is not signed in or a
                // request fails. The task reports the exception itself, so it does not propagate
                // out of the queued task.
                service.taskQueue.enqueue(() -> {
                    try {
                        service.refreshSubscriptionList();
                    } catch (IOException e) {
                        PowerMeterApp.reportException(e, true);
                    }
                });
                break;
            }
            default:
                // Any other action is logged and otherwise ignored.
                Log.w("SubscriptionService", "Unsupported broadcast received. (" + action + ") Ignoring.");
                break;
        }
    }
}
