package com.zalletro.sensitivusgauge.UI.statemachine;

import android.content.Context;

/**
 * State machine contract for the concrete states to hold on to
 */

public interface StateContext {
    /**
     * Change to another state
     *
     * @param newState new state
     */
    void setState(State newState);

    /**
     * Return context to pass around
     *
     * @return context
     */
    Context getContext();

    /**
     * Set string to be displayed by the state machine as the title for the state
     *
     * @param stringResource string resource to be displayed
     */
    void showTextResource(int stringResource);

    /**
     * Displays the given text as is, unlike showTextResource, which takes a resource id.
     */
    void showText(String text);
}
