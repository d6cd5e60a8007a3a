/*
 * Passes a compensation table received by TestbedParamsTask to BLEService, which broadcasts the
 * shorts under the read action.
 */
package com.zalletro.sensitivusgauge.btsmart;

class CompensationReadCallback implements TestbedParamsTask.TestbedParamsListener {
    final BLEService service;

    CompensationReadCallback(BLEService service) {
        this.service = service;
    }

    @Override
    public void onParamsReceived(short[] data) {
        service.broadcastShorts("com.zalletro.tesbed.read", "com.zalletro.extra.compensation_table", data);
    }
}
