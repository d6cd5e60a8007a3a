/*
 * Once the service is bound, checks the paid-until date of its subscription. An expired
 * subscription shows expiredMessage, with the last paid month as its text, offering the account
 * page or support. A current subscription or a missing one leads to fallbackState, and the missing
 * case is also logged in the report.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.license.model.Subscription;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PaymentCheckState extends SubscriptionServiceGuide {
    private final MessageState noDataMessage;
    private final MessageState expiredMessage;
    private final State fallbackState;

    public PaymentCheckState(State accountState, State contactSupportState, State fallbackState) {
        this.fallbackState = fallbackState;
        // Built once, so its override text is replaced before each entry; option 0 leads to
        // accountState and option 1 to contactSupportState.
        expiredMessage = new MessageState(
                new State[] { accountState, contactSupportState },
                new int[] { R.string.troubleguide_go_to_my_account, R.string.troubleguide_contact_support });
        noDataMessage = new MessageState(
                new State [] { null, contactSupportState },
                new int[] { R.string.troubleguide_go_record_some_data, R.string.troubleguide_contact_support }
                );
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        context.showTextResource(R.string.troubleguide_inspecting_dates);
    }

    @Override
    protected void onServiceBound() {
        // Without a report or an attached context nothing happens, and the inspecting-dates text
        // stays shown.
        if (report == null || context == null) {
            return;
        }

        Date currentDate = new Date();

        Subscription subscription = service.getSubscription();
        if (subscription != null) {
            // Date.after is strict, so a paid-until instant equal to now still counts as paid.
            if (currentDate.after(subscription.getPaidUntil())) {
                // expired
                Date then = subscription.getPaidUntil();
                // Only the full month name and the four-digit year are shown, in the device
                // locale.
                String dateString = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(then);
                String msg = context.getContext().getString(R.string.troubleguide_last_payment, dateString);
                expiredMessage.setOverrideText(msg);
                context.setState(expiredMessage);
                return;
            } else {
                context.setState(fallbackState);
                return;
            }
        } else {
            report.events.add("Subscription seemed to vanish");
        }
        context.setState(fallbackState);
    }
}
