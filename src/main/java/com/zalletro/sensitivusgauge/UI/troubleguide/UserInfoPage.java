/*
 * Fills the report with the logged-in user, the upload time, phone info and the app version and
 * flavor. It then moves to nextPage at once, without waiting or showing anything.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import java.util.Date;

import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.data.PhoneInfo;
import com.zalletro.sensitivusgauge.data.ReportUser;

public class UserInfoPage extends GuideBase {

    private final State nextPage;

    public UserInfoPage(State nextPage) {
        this.nextPage = nextPage;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        if (report != null) {
            // This replaces any userInfo already in the report, and EmailPage later checks the
            // email held in this object.
            report.userInfo = ReportUser.fromLoggedInUser(context.getContext());
            report.uploadDateTime = new Date();
            report.phoneInfo = PhoneInfo.fromDevice();
            report.appVersion = "1.98";
            report.appFlavor = "zwatt/release";
        }

        // The state changes even when there is no report to fill.
        context.setState(nextPage);
    }
}
