/*
 * Broadcasts the renewed action through BLEService when a SubscriptionRenewTask reports, whatever
 * the result.
 */
package com.zalletro.sensitivusgauge.btsmart;

class SubscriptionRenewedListener implements SubscriptionRenewTask.RenewCallback {
    final BLEService service;

    SubscriptionRenewedListener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onRenewed(boolean result) {
        service.broadcastAction("com.zalletro.subscription.renewed");
    }
}
