package com.zalletro.sensitivusgauge.UI.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Finite state machine.
 */

public class StateMachine implements StateContext {
    /**
     * Used for LocalBroadcastManager registration and handed to states through getContext.
     */
    final private Context context;
    /**
     * One receiver serves every state. It is registered with the current state's filter and
     * unregistered on leaving that state, so at most one registration exists at a time.
     */
    private BroadcastReceiver stateReceiver = new StateBroadcastReceiver(this);
    private boolean receiverRegistered;

    public StateMachine(StateMachineListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public interface StateMachineListener {
        /**
         * Called before the new state is attached to state machine
         *
         * @param state new state, which is not yet attached
         */
        void onStateEnter(State state);

        /**
         * Called before the old state is detached from state machine
         *
         * @param oldState old state, which may need to be accessed during exit
         */
        void onStateExit(State oldState);

        /**
         * Called when machine goes into idle state
         */
        void onIdle();

        void showTextResource(int resId);

        void showText(String text);

        void showOptions(ButtonOption[] options);
    }

    private final StateMachineListener listener;

    State currentState;

    /**
     * Switch the machine to alternate state. Exit from current state should still work normally,
     * and new state operate normally as if entered from broadcast receiver.
     *
     * @param state new state. May be null, which means the machine goes idle.
     */
    @Override
    public void setState(State state) {
        // Unregistering first means the old state gets no broadcasts while it exits or after it
        // detaches.
        if (currentState != null) {
            if (receiverRegistered) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
                receiverRegistered = false;
            }
            listener.onStateExit(currentState);
            currentState.detach();
        }

        currentState = state;


        if (currentState != null) {
            IntentFilter intentFilter = currentState.getIntentFilter();
            // A null filter means the state gets no broadcasts and nothing is registered.
            if (intentFilter != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, intentFilter);
                receiverRegistered = true;
            }
            // Options are read once here on entry and are not refreshed while the state stays
            // current.
            listener.showOptions(currentState.getOptions());
            Log.d("Engine", "Enter state " + currentState.toString());
            listener.onStateEnter(currentState);
            // attach runs last, so a state may call setState from attach and nothing in this call
            // runs after the nested transition.
            currentState.attach(this);
        } else {
            // setState(null) exits the current state and leaves the machine idle.
            listener.onIdle();
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Allowed only while idle; otherwise throws IllegalStateException.
     */
    public void start(final State start) {
        if (currentState != null)
            throw new IllegalStateException("State machine is already active");

        setState(start);
    }

    /**
     * Throws while the machine is idle. The button index goes straight to the current state.
     */
    public void dispatchButton(int button) {
        if (currentState == null)
            throw new IllegalStateException("State machine is already active");

        currentState.onButton(button);
    }

    @Override
    public void showTextResource(int textResource) {
        listener.showTextResource(textResource);
    }

    @Override
    public void showText(String text) {
        listener.showText(text);
    }
}
