/*
 * Passes straight through on attach without showing anything. It picks trialPage when the report's
 * device version information has subscriptionCategory -2, and permanentPage otherwise.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

public class SubscriptionBranchPage extends GuideBase {

    private final State permanentPage;
    private final State trialPage;

    public SubscriptionBranchPage(State permanentPage, State trialPage) {
        this.permanentPage = permanentPage;
        this.trialPage = trialPage;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        // Reads report and deviceVersionInformation without null checks, so VersionCheckPage,
        // which stores that information, must run earlier.
        if (report.deviceVersionInformation.subscriptionCategory == -2)
            context.setState(trialPage);
        else
            context.setState(permanentPage);
    }
}
