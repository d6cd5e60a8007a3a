/*
 * Shows a fixed text resource with a single button whose label is given at construction, and
 * pressing that button sets a null state.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.UI.statemachine.BaseState;
import com.zalletro.sensitivusgauge.UI.statemachine.ButtonOption;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

public class MessagePage extends BaseState {

    private int messageId;
    private final ButtonOption[] options;

    public MessagePage(int resourceId, int okResourceId) {
        messageId = resourceId;
        // The single option has index 1, which is the value onButton compares against.
        options = new ButtonOption[] {
            new ButtonOption(okResourceId, 1)
        };
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        // With a null context, super.attach still runs but no text is shown.
        if (context == null)
            return;

        context.showTextResource(messageId);
    }

    @Override
    public ButtonOption[] getOptions() {
        return options;
    }

    @Override
    public void onButton(int index) {
        super.onButton(index);
        // Any index other than the single option's is ignored.
        if (index == options[0].optionIndex) {
            if (context != null)
                context.setState(null);
        }
    }
}
