package com.zalletro.sensitivusgauge.UI.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast to the machine's current state; none goes anywhere while it is idle.
 */
class StateBroadcastReceiver extends BroadcastReceiver {
    final StateMachine machine;

    StateBroadcastReceiver(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        State state = machine.currentState;
        if (state != null) {
            state.onBroadcast(intent);
        }
    }
}
