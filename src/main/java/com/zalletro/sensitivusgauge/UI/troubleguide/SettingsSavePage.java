/*
 * Once the subscription service is bound, copies several values into the report: the subscriptions
 * from LocalDatabase, plus the service's trial info, formatted license status and current
 * subscription. It then branches: a stored status with hasPermanentLicence leads to trialPage, and
 * anything else leads to permanentPage. Without a report it goes straight to permanentPage.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.btsmart.BikeSensorProtocol;

public class SettingsSavePage extends SubscriptionServiceGuide {

    private final State permanentPage;
    private final State trialPage;

    public SettingsSavePage(State permanentPage, State trialPage) {
        this.permanentPage = permanentPage;
        this.trialPage = trialPage;
    }

    @Override
    public void attach(StateContext context) {
        // The text is put up first, and then super.attach starts the inherited service handling
        // that leads to onServiceBound.
        context.showTextResource(R.string.troubleguide_saving_some_settings);
        super.attach(context);
    }

    @Override
    protected void onServiceBound() {
        if (context == null)
            return;

        if (report != null) {
            // initialLicenseStatus must already be set, as MaintenancePage does, because
            // hasPermanentLicence is read from it without a null check.
            BikeSensorProtocol.TripStatus status = report.initialLicenseStatus;
            report.initialSubscriptions = LocalDatabase.getSubscriptions();
            report.initialPowermeter = service.getTrialInfo();
            report.initialFormattedLicenseStatus = service.getLicenceStatusText(status);
            report.initialSubscriptionUsed = service.getSubscription();

            if (status.hasPermanentLicence)
                context.setState(trialPage);
            else
                context.setState(permanentPage);
        }
        else {
            // Without a report no values are collected, and the flow takes the same branch as a
            // status without a permanent licence.
            context.setState(permanentPage);
        }
    }
}
