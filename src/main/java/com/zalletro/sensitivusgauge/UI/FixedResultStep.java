/*
 * Picks the next troubleshooting step when attached. If the inherited report says something was
 * fixed, the next step is a message offering to close the guide. Otherwise an event is logged and
 * the step given to setDefaultStep follows.
 */
package com.zalletro.sensitivusgauge.UI;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.troubleguide.GuideBase;
import com.zalletro.sensitivusgauge.UI.troubleguide.MessageState;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

/** Shows a message or goes to the default step depending on whether checking and fixing changed anything */
public class FixedResultStep extends GuideBase
{
    private State defaultStep;
    private State changesMadeStep;

    @Override
    public void attach(final StateContext context) {
        super.attach(context);

        if (report != null && report.fixedSomething) {
            // Built on first use and reused on later attaches; its single button has a null target
            // state.
            if (changesMadeStep == null) {
                changesMadeStep = new MessageState(R.string.troubleguide_changes_made, new State[]{null},
                        new int[]{R.string.troubleguide_close_guide});
            }

            context.setState(changesMadeStep);
        } else {

            if (report != null) {
                report.events.add("Nothing fixed and everything seems fine. Can't say what it is");
            }
            context.setState(defaultStep);
        }
    }

    public void setDefaultStep(final State step) {
        defaultStep = step;
    }
}
