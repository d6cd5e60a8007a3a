/*
 * Shows a message with retry and abort buttons. Retry moves to the nextPage given at construction,
 * and abort sets a null state.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.BaseState;
import com.zalletro.sensitivusgauge.UI.statemachine.ButtonOption;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

public class RetryPage extends BaseState {

    private final int messageId;
    private final State nextPage;
    /**
     * Indexes 1 and 2 are the values onButton matches, and any other index does nothing.
     */
    private final ButtonOption[] options = new ButtonOption[]{
        new ButtonOption(R.string.retry, 1),
        new ButtonOption(R.string.abort, 2)
    };

    /**
     * Package-private, so only classes in this package create retry pages.
     */
    RetryPage(int message, State nextPage) {
        this.messageId = message;
        this.nextPage = nextPage;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        // The context is used without a null check, so attach requires a non-null context.
        context.showTextResource(messageId);
    }

    @Override
    public ButtonOption[] getOptions() {
        return options;
    }

    @Override
    public void onButton(int index) {
        super.onButton(index);

        if (context == null)
            return;

        // Retrying simply re-enters the given page; this page keeps no retry count.
        if (index == options[0].optionIndex) {
            context.setState(nextPage);
        }
        else if (index == options[1].optionIndex) {
            context.setState(null);
        }
    }
}
