package com.zalletro.sensitivusgauge.UI.statemachine;

import android.content.Intent;
import android.content.IntentFilter;

public interface State {
    /**
     * Invoked by state machine on transition to a particular state
     *
     * @param context state machine references to be used by this state
     */
    void attach(StateContext context);

    /**
     * Invoked by state machine on transition from a particular state
     */
    void detach();

    /**
     * Called when any of the buttons that should be visible on the screen is clicked.
     *
     * @param option index of option being clicked, exactly same as content of optionIndex field
     */
    void onButton(int option);

    /**
     * Well,, a broadcast.
     * The state may update context, which can potentially result to state being replaced by another.
     * If so, {@link StateContext#setState} should be called from within this handler.
     *
     * @param intent broadcast
     */
    void onBroadcast(Intent intent);


    /**
     * Read once when the state is entered. Null means no broadcasts are delivered to this state.
     */
    IntentFilter getIntentFilter();

    /**
     * Also read once on entry. Each option's optionIndex is the value onButton later receives.
     */
    ButtonOption[] getOptions();
}
