/*
 * Asks the bound subscription service to refresh subscriptions from the license server, then
 * compares the stored powermeter and subscription data before and after and writes the differences
 * into the shared report. attach resets the refresh flag and binds the service. startRefresh
 * snapshots two service counters and starts the refresh, called from onServiceBound when the
 * licence is invalid and otherwise from the first completed broadcast. On the next completed
 * broadcast the counters are checked against their snapshots: an unchanged counter sends the guide
 * to the cant-connect page, while changed counters lead to reloading LocalDatabase data, logging
 * differences and moving to next.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.content.IntentFilter;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.license.model.SubscriptionStatus;

import java.util.Date;
import java.util.Locale;

/*
  ServerRefreshGuide: fetches latest powermeter info and subscription info from license server
  input:
  report.address
  report.initialSubscriptions - initial state of subscriptions
  report.initialPowermeter - initial state of powermeter
  output:
  report.refreshed* fields

  Also this guide can detect several problems:

  1. Subscription server is not available
  2. There's a new subscription to use
  3. Paid until date has changed
  4. Data delivery date has changed
  5. Free data until date has changed
 */
public class ServerRefreshGuide extends SubscriptionServiceGuide {
    private final State next;
    /**
     * Page entered when the counters show no progress; it is constructed with this guide as its
     * second argument.
     */
    private final RetryPage cantConnectGuide;
    private final IntentFilter filter;

    /**
     * False until startRefresh runs, so the first completed broadcast after attach starts a
     * refresh instead of being read as its result.
     */
    private boolean refreshRequested;
    /**
     * Snapshots of service.getStatusCode and service.getRefreshCount, taken just before
     * refreshSubscriptions, that onBroadcast compares with the current values.
     */
    private int savedFirstCount;
    private int savedSecondCount;

    public ServerRefreshGuide(State next) {
        cantConnectGuide = new RetryPage(R.string.troubleguide_cant_connect_to_server, this);
        this.filter = new IntentFilter("com.zalletro.processing.completed");
        this.next = next;
    }

    private long toMillis(Date date) {
        // A null date maps to 0, so two null dates compare equal, and a null date also equals the
        // epoch.
        if (date != null) {
            return date.getTime();
        }
        return (long)0;
    }

    private Subscription findActiveSubscription(String address, Subscription[] list) {
        if (list == null) {
            return null;
        }
        if (address == null) {
            return null;
        }
        // Returns the first entry whose powermeter address equals address and whose status is
        // Active; entries with no address are skipped, and an empty list gives null.
        for (Subscription s : list) {
            if (s.getPowermeterAddress() != null) {
                if (address.equals(s.getPowermeterAddress()) && s.getSubscriptionStatus() == SubscriptionStatus.Active) {
                    return s;
                }
            }
        }
        return null;
    }

    private void reportSubscriptionChanges(Subscription before, Subscription after) {
        if (report == null) {
            return;
        }

        // Without an earlier subscription only its appearance is checked; the date and id checks
        // below need both sides.
        if (before == null) {
            if (after != null) {
                report.events.add("Got a new subscription for powermeter");
                report.fixedSomething = true;
            } else {
                report.events.add("Still no subscription for powermeter");
            }
            return;
        }

        if (after == null) {
            report.events.add("Subscription disappeared");
            report.fixedSomething = true;
            return;
        }

        if (toMillis(before.getPaidUntil()) != toMillis(after.getPaidUntil())) {
            report.events.add("Subscription payment date updated");
            report.fixedSomething = true;
        }

        if (toMillis(before.getDataDeliveryUntil()) != toMillis(after.getDataDeliveryUntil())) {
            report.events.add("Data delivery date");
            report.fixedSomething = true;
        }

        // Ids are compared as values, and each check below adds its own event, so one call can add
        // up to three events.
        if (before.getSubscriptionId() != after.getSubscriptionId()) {
            report.events.add("Switched to a new subscription");
            report.fixedSomething = true;
        }
    }

    private void checkPowermeterChanged() {
        if (report != null) {
            if (report.initialPowermeter != null) {
                if (report.refreshedPowermeter != null) {
                    // When both structs exist, only the free data date is compared; other
                    // powermeter fields are not checked.
                    if (toMillis(report.initialPowermeter.getFreeDataUntil()) != toMillis(report.refreshedPowermeter.getFreeDataUntil())) {
                        report.events.add("Free data until changed");
                        report.fixedSomething = true;
                    }
                } else {
                    report.events.add("Powermeter struct became null");
                    report.fixedSomething = true;
                }
            } else {
                //initial was null
                if (report.refreshedPowermeter != null) {
                    report.events.add("Powermeter struct was null, but not anymore");
                    report.fixedSomething = true;
                } else {
                    report.events.add("Powermeter struct is still null");
                }
            }
        }
    }

    private void startRefresh() {
        refreshRequested = true;
        // Counters are captured before refreshSubscriptions so onBroadcast can tell whether the
        // service moved on afterwards.
        savedFirstCount = this.service.getStatusCode();
        savedSecondCount = this.service.getRefreshCount();
        this.service.refreshSubscriptions();
    }

    @Override
    public void attach(StateContext context) {
        // The text is shown before super.attach binds the service.
        context.showTextResource(R.string.troubleguide_get_pm_info_from_server);
        // Cleared on each attach so a re-entered guide always asks for a fresh refresh.
        refreshRequested = false;
        super.attach(context);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    protected void onServiceBound() {
        // With a valid licence no refresh starts here; refreshRequested stays false, and the next
        // completed broadcast starts it.
        if (this.service.isLicenceValid()) {
            //no need to do anything, we should be okay now
            return;
        } else {
            startRefresh();
        }
    }

    @Override
    public void detach() {
        super.detach();
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);
        if (!"com.zalletro.processing.completed".equals(intent.getAction())) {
            return;
        }

        //server failure
        if (report != null && intent.hasExtra("com.zalletro.server_fail")) {
            // Logged on any completed broadcast, including the one that only triggers
            // startRefresh.
            report.events.add("Server fail on refresh from server");
        }
        if (!refreshRequested) {
            //refresh was not requested yet, start fetching the new data
            startRefresh();
            return;
        }

        if (context == null) {
            return;
        }

        // Either counter still equal to its snapshot counts as failure. For example, status code 3
        // and refresh count 7 before, then 3 and 8 after, goes to the cant-connect page; only 4
        // and 8 proceed.
        if (savedFirstCount == service.getStatusCode() || savedSecondCount == service.getRefreshCount()) {
            //that would mean the server update wasn't started or didn't come back with any connection
            context.setState(cantConnectGuide);
            return;
        }

        if (report != null) {
            // Reloads the subscriptions and this powermeter's row from LocalDatabase after the
            // refresh so they can be compared with the initial copies.
            report.refreshedSubscriptions = LocalDatabase.getSubscriptions();
            report.refreshedPowermeter = LocalDatabase.findPowermeter(report.address);
            checkPowermeterChanged();

            // Both lists are filtered the same way, to the Active subscription for report.address,
            // so the before and after values are comparable.
            Subscription initialFilteredSubscription = findActiveSubscription(report.address, report.initialSubscriptions);
            Subscription afterFilteredSubscription = findActiveSubscription(report.address, report.refreshedSubscriptions);
            // The subscription the service is using is checked against the one the refreshed list
            // says applies; a mismatch is only logged and never sets fixedSomething.
            report.subscriptionUsed = service.getSubscription();

            if (afterFilteredSubscription != null) {
                if (report.subscriptionUsed != null) {
                    if (afterFilteredSubscription.getSubscriptionId() != report.subscriptionUsed.getSubscriptionId()) {
                        report.events.add(String.format(Locale.getDefault(), "App should use subscription %d but is using %d",
                                afterFilteredSubscription.getSubscriptionId(), report.subscriptionUsed.getSubscriptionId()));
                    }
                } else {
                    report.events.add(String.format(Locale.getDefault(), "App should use subscription %d but isn't using any",
                            afterFilteredSubscription.getSubscriptionId()));
                }
            } else {
                //second subscription is null
                if (report.subscriptionUsed != null) {
                    report.events.add(String.format(Locale.getDefault(), "Subscription service is using subscription %d but it doesn't seem applicable",
                            report.subscriptionUsed.getSubscriptionId()));
                } else {
                    report.events.add("No subscription is available after renewing from server");
                }
            }

            reportSubscriptionChanges(initialFilteredSubscription, afterFilteredSubscription);
        }
        // Reached whether or not a report exists, so a missing report only skips the comparison.
        context.setState(next);
    }
}
