/*
 * On attach, picks the subscription path the guide takes, testing in this order. An active
 * subscription stored locally for the powermeter address goes to activeState. A powermeter with no
 * free-data date goes to trialState. An unattached active subscription of the device's category
 * goes to freeSubscriptionState, and anything else to noSubscriptionState. Each branch but the
 * first logs its choice in the report.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.license.model.PowerMeter;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.license.model.SubscriptionStatus;

public class SubscriptionCheckState extends GuideBase {
    private final State activeState;
    private final State noSubscriptionState;
    private final State trialState;
    private final State freeSubscriptionState;

    public SubscriptionCheckState(State trialState, State activeState, State noSubscriptionState, State freeSubscriptionState) {
        this.trialState = trialState;
        this.activeState = activeState;
        this.noSubscriptionState = noSubscriptionState;
        this.freeSubscriptionState = freeSubscriptionState;
    }

    private Subscription findSubscription() {
        Subscription subscription = null;
        // Without a recorded powermeter address the local database is not queried, so no
        // subscription is found.
        if (report != null && report.address != null) {
            subscription = LocalDatabase.getActiveSubscription(report.address);
        }
        return subscription;
    }

    private boolean canStartTrial() {
        if (report == null) {
            return false;
        }

        PowerMeter powerMeter;
        // The refreshed powermeter record takes precedence over the initial one whenever it is
        // present.
        if (report.refreshedPowermeter != null) {
            powerMeter = report.refreshedPowermeter;
        } else {
            powerMeter = report.initialPowermeter;
        }

        // A trial is possible only when a powermeter record exists and its free-data date was
        // never set; any non-null date, past or future, rules it out.
        return powerMeter != null && powerMeter.getFreeDataUntil() == null;
    }

    private boolean canAssignFree() {
        Subscription[] subscriptions;
        if (report != null) {
            if (report.refreshedSubscriptions != null) {
                subscriptions = report.refreshedSubscriptions;
            } else {
                subscriptions = report.initialSubscriptions;
            }
            if (subscriptions != null && report.deviceVersionInformation != null) {

                for (int i = 0, subscriptionsLength = subscriptions.length; i < subscriptionsLength; i++) {
                    Subscription sb = subscriptions[i];
                    // A match must be active, not yet bound to any powermeter address, and of the
                    // device's subscription category; the first match is enough.
                    if (sb.getSubscriptionStatus() == SubscriptionStatus.Active && sb.getPowermeterAddress() == null &&
                            sb.getSubscriptionCategory() == report.deviceVersionInformation.subscriptionCategory) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        // With no report the state stays attached and makes no transition.
        if (report == null) {
            return;
        }

        // Order matters: an existing subscription wins over a trial, and a trial wins over
        // assigning a free subscription.
        if (findSubscription() != null) {
            context.setState(activeState);
        } else if (canStartTrial()) {
            if (report != null) {
                report.events.add("Starting trial period");
            }
            context.setState(trialState);
        } else if (canAssignFree()) {
            if (report != null) {
                report.events.add("Assigning free subscription");
            }
            context.setState(freeSubscriptionState);
        } else {
            if (report != null) {
                report.events.add("Found no subscription viable for assignment");
            }
            context.setState(noSubscriptionState);
        }
    }
}
