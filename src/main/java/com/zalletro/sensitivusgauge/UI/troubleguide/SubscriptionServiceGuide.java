/*
 * Base for guide steps that need the subscription service. attach binds it through a
 * SubscriptionConnection, which fills service and calls the subclass's onServiceBound, and detach
 * unbinds it.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.zalletro.sensitivusgauge.license.SubscriptionService;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

abstract public class SubscriptionServiceGuide extends GuideBase {
    /**
     * Created once and reused, since unbindService must receive the same connection object that
     * was passed to bindService.
     */
    private ServiceConnection connection;
    SubscriptionService service;

    protected abstract void onServiceBound();

    public SubscriptionServiceGuide() {
        connection = new SubscriptionConnection(this);
    }


    @Override
    public void attach(StateContext context) {
        super.attach(context);
        Context ctx = context.getContext();
        ctx.bindService(new Intent(ctx, SubscriptionService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void detach() {
        // Unbinds only when a context is attached, and does so before super.detach runs.
        if (this.context != null) {
            Context ctx = this.context.getContext();
            ctx.unbindService(connection);
        }
        super.detach();
    }
}
