/*
 * Forwards the binding callbacks of the subscription service to its guide, storing the service in
 * the guide and then calling onServiceBound.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalletro.sensitivusgauge.license.SubscriptionService;

class SubscriptionConnection implements ServiceConnection {
    final SubscriptionServiceGuide guide;

    SubscriptionConnection(SubscriptionServiceGuide parent) {
        guide = parent;
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        // Binders of any other type are ignored, so service stays unset and onServiceBound is
        // never called.
        if (service instanceof SubscriptionService.LocalBinder) {
            SubscriptionService.LocalBinder local = (SubscriptionService.LocalBinder) service;
            guide.service = local.getService();
            guide.onServiceBound();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Only clears the reference; onServiceBound is not called and the guide gets no other
        // notice.
        guide.service = null;
    }
}
