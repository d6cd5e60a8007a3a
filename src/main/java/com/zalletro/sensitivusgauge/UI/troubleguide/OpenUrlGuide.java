/*
 * Opens url in an external viewer when attached and passes control to next immediately, without
 * waiting for the viewer to return.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.net.Uri;

import com.zalletro.sensitivusgauge.UI.statemachine.BaseState;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

public class OpenUrlGuide extends BaseState {
    private final State next;
    private final String url;

    /**
     * next is the state entered right after the view request is sent.
     */
    public OpenUrlGuide(State next, String url) {
        this.next = next;
        this.url = url;
    }

    @Override
    public void attach(StateContext context) {
        // super.attach runs first so the base state is attached before control leaves through
        // setState.
        super.attach(context);

        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));
        context.getContext().startActivity(myIntent);
        context.setState(next);
    }
}
