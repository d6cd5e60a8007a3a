/*
 * After the subscription service is bound, stores the service's request queue in the report as the
 * subscription service trace and moves to onDone. The collecting message stays on screen until
 * then.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

public class TraceDataPage extends SubscriptionServiceGuide {

    private final State onDone;

    public TraceDataPage(State onDone) {
        this.onDone = onDone;
    }

    @Override
    public void attach(StateContext context) {
        context.showTextResource(R.string.troubleguide_collect_trace_data);
        super.attach(context);
    }

    @Override
    protected void onServiceBound() {
        // Without a context nothing happens; without a report the page still moves on to onDone
        // without storing a trace.
        if (context != null) {
            if (report != null) {
                report.subscriptionServiceTrace = service.getRequestQueue();
            }

            context.setState(onDone);
        }
    }
}
