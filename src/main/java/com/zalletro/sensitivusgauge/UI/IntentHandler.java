/*
 * Wraps a Callback owner, fixed at construction, together with a private enabled flag that starts
 * out false.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Intent;
import android.content.IntentFilter;

class IntentHandler {
    private boolean enabled = false;
    private final Callback owner;

    IntentHandler(Callback owner) {
        this.owner = owner;
    }

    void setStatus(int status) {

    }

    public void handleIntent(Intent i) {

    }

    void registerFilter(IntentFilter filter) {

    }
}
