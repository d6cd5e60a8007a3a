/*
 * Asks the bound subscription service to check the licence and, when the completed broadcast
 * arrives, reads the trial info to record whether a free data period is now valid. attach binds
 * the service and shows a message, onServiceBound starts checkLicenceAsync, and onBroadcast writes
 * the outcome to the report and moves to next.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.content.IntentFilter;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.license.model.PowerMeter;

/*
  StartTrialGuide: activates trial period

  output:
  report.events, report.fixedSomething

 */
public class StartTrialGuide extends SubscriptionServiceGuide {
    private final IntentFilter filter;
    private final State next;

    public StartTrialGuide(State next) {
        this.filter = new IntentFilter("com.zalletro.processing.completed");
        this.next = next;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        context.showTextResource(R.string.troubleguide_activating_powermeter);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    protected void onServiceBound() {
        this.service.checkLicenceAsync();
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);
        if (!"com.zalletro.processing.completed".equals(intent.getAction())) {
            return;
        }
        // If the service, report or context is missing, the broadcast is dropped and the guide
        // does not advance.
        if (this.service == null || this.report == null || this.context == null) {
            return;
        }

        if (intent.hasExtra("com.zalletro.server_fail")) {
            this.report.events.add("Server fail on start trial");
        }

        // A null meter is logged as a disconnect, and a meter without valid free data is logged as
        // a failed start.
        PowerMeter meter = this.service.getTrialInfo();
        if (meter != null) {
            if (meter.isFreeDataValid()) {
                this.report.fixedSomething = true;
                this.report.events.add("Started trial period");
            } else {
                this.report.events.add("Didn't manage to start trial period");
            }
        } else {
            this.report.events.add("Powermeter seems disconnected during operation");
        }

        context.setState(next);
    }
}
