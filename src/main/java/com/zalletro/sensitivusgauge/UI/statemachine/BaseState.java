/*
 * Default no-op State: attach keeps the machine context and detach sets it back to null. It offers
 * no buttons (an empty array), and its null filter means the machine registers no broadcast
 * receiver.
 */
package com.zalletro.sensitivusgauge.UI.statemachine;

import android.content.Intent;
import android.content.IntentFilter;

public class BaseState implements State {
    protected StateContext context;

    @Override
    public void attach(StateContext context) {
        this.context = context;
    }

    @Override
    public ButtonOption[] getOptions() {
        return new ButtonOption[0];
    }

    @Override
    public void detach() {
        context = null;
    }

    @Override
    public void onButton(int option) {
    }

    @Override
    public void onBroadcast(Intent intent) {
    }

    @Override
    public IntentFilter getIntentFilter() {
        return null;
    }
}
