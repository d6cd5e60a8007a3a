/*
 * Broadcasts the made-permanent action through BLEService when a MakePermanentTask reports,
 * whatever the result.
 */
package com.zalletro.sensitivusgauge.btsmart;

class MadePermanentListener implements MakePermanentTask.MakePermanentCallback {
    final BLEService service;

    MadePermanentListener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onResult(boolean result) {
        service.broadcastAction("com.zalletro.subscription.made_permanent");
    }
}
