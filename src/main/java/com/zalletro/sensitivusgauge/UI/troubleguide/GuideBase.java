/*
 * Base for guide steps, holding the TroubleReport that the steps share and defaults for title,
 * description and blocking that subclasses override.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Context;

import com.zalletro.sensitivusgauge.UI.statemachine.BaseState;
import com.zalletro.sensitivusgauge.data.TroubleReport;

public class GuideBase extends BaseState {
    /**
     * Set from outside through setReport; the subclasses shown check it for null before writing to
     * it.
     */
    protected TroubleReport report;

    public void setReport(TroubleReport report) {
        this.report = report;
    }

    public String getTitle(Context context) {
        //override the method to provide appropriate stage title
        return null;
    }

    public void log(String s) {
        return;
    }

    public String getDescription() {
        return null;
    }

    public boolean isBlocking() {
        return false;
    }
}
