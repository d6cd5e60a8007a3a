/*
 * Shows a prompt asking the user to describe the problem and stores any text logged to this page
 * as the report's user comment. The page is blocking and offers two buttons: submitting moves the
 * state machine to the send page given at construction, and closing sets a null state.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Context;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.ButtonOption;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

public class CommentsPage extends GuideBase {

    private final State sendPage;

    /**
     * The option indexes 0 and 1 are the values onButton compares against, so changing them here
     * changes how the buttons are routed.
     */
    private ButtonOption[] options = new ButtonOption[] {
            new ButtonOption(R.string.troubleguide_submit_to_support, 0),
            new ButtonOption(R.string.troubleguide_close_guide, 1)
    };

    public CommentsPage(State onSend) {
        this.sendPage = onSend;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        context.showTextResource(R.string.troubleguide_please_describe_problem);
    }

    @Override
    public ButtonOption[] getOptions() {
        return options;
    }

    @Override
    public void log(String messageId) {
        // With no context the logged text is dropped, even when a report exists.
        if (context == null)
            return;

        if (report != null) {
            // The logged string is the comment text itself, not a resource id, and each call
            // replaces the previous comment.
            report.userComment = messageId;
        }
    }

    @Override
    public void onButton(int index) {
        super.onButton(index);

        if (context == null)
            return;

        if (index == options[0].optionIndex) {
            context.setState(sendPage);
        }
        else if (index == options[1].optionIndex) {
            // Null is the state this page hands over for the close-guide option.
            context.setState(null);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.troubleguide_comments);
    }

    @Override
    public boolean isBlocking() {
        return true;
    }
}
