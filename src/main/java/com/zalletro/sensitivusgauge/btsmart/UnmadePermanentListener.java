/*
 * Broadcasts the unmade-permanent action through BLEService when a MakePermanentTask reports,
 * whatever the result.
 */
package com.zalletro.sensitivusgauge.btsmart;

class UnmadePermanentListener implements MakePermanentTask.MakePermanentCallback {
    final BLEService service;

    UnmadePermanentListener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onResult(boolean result) {
        service.broadcastAction("com.zalletro.subscription.unmade_permanent");
    }
}
