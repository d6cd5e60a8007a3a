package com.zalletro.sensitivusgauge.UI.statemachine;

/**
 * This class describes state's desire to display and handle a particular button press.
 */

public class ButtonOption {
    /**
     * This index will be passed to {@link State#onButton} when user clicks the button
     */
    final public int optionIndex;
    /**
     * Resource id containing the string for button caption.
     */
    final public int textResource;

    /**
     * Arguments come caption first, then index, which is the reverse of the field order.
     */
    public ButtonOption(int textResource, int optionIndex) {
        this.textResource = textResource;
        this.optionIndex = optionIndex;
    }
}
