package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.UI.statemachine.BaseState;
import com.zalletro.sensitivusgauge.UI.statemachine.ButtonOption;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

/**
 * Displays output-only text, with limited set of options. Passes to {@code nextState} indicated by
 * the index {@code option} passed to {@link #onButton} method.
 */

public class MessageState extends BaseState {
    /**
     * Indexed by optionIndex. A null entry sends the machine idle when it is chosen.
     */
    final private State[] nextStates;
    final private ButtonOption[] options;
    final private int titleRes;
    private String overrideText;

    /**
     * Each option's index is its array position, which onButton uses to pick the next state.
     */
    private ButtonOption[] buildOptions(int[] optionTextResources) {
        ButtonOption[] newOptions = new ButtonOption[nextStates.length];
        for (int idx = 0; idx < optionTextResources.length; idx++) {
            newOptions[idx] = new ButtonOption(optionTextResources[idx], idx);
        }
        return newOptions;
    }

    public MessageState(State[] nextStates, int[] optionTextResources) {
        if (nextStates.length != optionTextResources.length) {
            throw new IllegalArgumentException("Length of nextStates and buttonTexts must match");
        }
        this.nextStates = nextStates;
        this.options = buildOptions(optionTextResources);
        // With titleRes 0, setOverrideText must be called before attach, since the title resource
        // is looked up otherwise.
        this.titleRes = 0;
    }

    public MessageState(int titleRes, State[] nextStates, int[] optionTextResources) {
        this.nextStates = nextStates;
        this.titleRes = titleRes;
        this.options = buildOptions(optionTextResources);
    }

    @Override
    public ButtonOption[] getOptions() {
        return this.options;
    }

    public void setOverrideText(String text) {
        overrideText = text;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        // Override text takes precedence over the title resource.
        if (overrideText == null) {
            context.showText(context.getContext().getString(titleRes));
        } else {
            context.showText(overrideText);
        }
    }

    /**
     * Called when any of the buttons that should be visible on the screen is clicked.
     *
     * @param option index of option being clicked (see
     *               {@link com.zalletro.sensitivusgauge.UI.statemachine.ButtonOption#optionIndex}
     *               of one of the {@link ButtonOption} instances in options array
     */
    @Override
    public void onButton(int option) {
        super.onButton(option);

        if (context != null) {
            // An option index outside nextStates throws ArrayIndexOutOfBoundsException.
            context.setState(nextStates[option]);
        }
    }
}
