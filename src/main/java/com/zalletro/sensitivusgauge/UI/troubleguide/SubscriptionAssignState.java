/*
 * Assigns an unattached active subscription to the powermeter and waits for the server round trip.
 * When the service is bound, it picks the first active subscription with no powermeter address
 * whose category matches the device. It searches the refreshed subscription list, or else the
 * initial one, and submits the pick with the trial-info address. The processing-completed
 * broadcast then logs success or a server failure in the report and moves to doneState.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.content.IntentFilter;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.license.model.SubscriptionStatus;

public class SubscriptionAssignState extends SubscriptionServiceGuide {
    private final IntentFilter processingFilter = new IntentFilter("com.zalletro.processing.completed");
    private final State doneState;
    /**
     * Set only once a choice has been submitted; completion broadcasts are acted on only after
     * that.
     */
    private boolean assignmentPending;

    public SubscriptionAssignState(State doneState) {
        this.doneState = doneState;
    }

    private Subscription findActiveSubscription() {
        if (report != null) {
            Subscription[] subscriptions;
            // Refreshed subscriptions win whenever the array exists, even if it is empty, in which
            // case nothing matches.
            if (report.refreshedSubscriptions != null) {
                subscriptions = report.refreshedSubscriptions;
            } else {
                subscriptions = report.initialSubscriptions;
            }

            // Without device version information there is no category to match, so null is
            // returned.
            if (subscriptions != null && report.deviceVersionInformation != null) {

                for (int i = 0, subscriptionsLength = subscriptions.length; i < subscriptionsLength; i++) {
                    Subscription subscription = subscriptions[i];
                    if (subscription.getSubscriptionStatus() == SubscriptionStatus.Active && subscription.getPowermeterAddress() == null &&
                            subscription.getSubscriptionCategory() == report.deviceVersionInformation.subscriptionCategory) {
                        return subscription;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        context.showTextResource(R.string.troubleguide_hooking_up_plan);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return processingFilter;
    }

    @Override
    protected void onServiceBound() {
        Subscription activeSubscription = findActiveSubscription();
        String address = service.getTrialInfo().getAddress();

        if (activeSubscription != null) {
            assignmentPending = true;
            service.submitChoice(activeSubscription.getSubscriptionId(), address);
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);
        if ("com.zalletro.processing.completed".equals(intent.getAction())) {
            if (service != null && assignmentPending) {

                if (report != null) {
                    // Any server_fail extra, whatever its value, marks a failure; both outcomes
                    // still move to doneState.
                    if (intent.hasExtra("com.zalletro.server_fail")) {
                        report.events.add("Server communication error when assigning subscription.");
                    } else {
                        report.fixedSomething = true;
                        report.events.add("Assigned subscription");
                    }
                }

                if (context != null) {
                    context.setState(doneState);
                }
            }
        }
    }
}
