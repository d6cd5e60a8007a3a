/*
 * Once the subscription service is bound, routes by the powermeter's subscription count. Any
 * subscription leads to hasSubscriptionsState; none logs a report event and leads to
 * noSubscriptionsState.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

public class MaintenanceFeeState extends SubscriptionServiceGuide {
    private final State noSubscriptionsState;
    private final State hasSubscriptionsState;

    public MaintenanceFeeState(State noSubscriptionsState, State hasSubscriptionsState) {
        this.noSubscriptionsState = noSubscriptionsState;
        this.hasSubscriptionsState = hasSubscriptionsState;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        // This progress text stays on screen until onServiceBound moves the machine on.
        context.showTextResource(R.string.troubleguide_reading_maintenance_fee_status);

    }

    @Override
    protected void onServiceBound() {
        // A null context means this state has been detached, so no transition is made.
        if (context == null) {
            return;
        }

        if (service.getSubscriptionCount() > 0) {
            context.setState(hasSubscriptionsState);
            return;
        }

        if (report != null) {
            report.events.add("Subscriptions in powermeter is still zero even though it should have been refreshed.");
        }

        context.setState(noSubscriptionsState);
    }
}
