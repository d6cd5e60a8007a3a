/*
 * Hands the table that SetTestbedParamsTask has just written to BLEService, which broadcasts the
 * shorts under the get action.
 */
package com.zalletro.sensitivusgauge.btsmart;

class CompensationGetCallback implements SetTestbedParamsTask.TestbedParamsCallback {
    final BLEService service;

    CompensationGetCallback(BLEService service) {
        this.service = service;
    }

    @Override
    public void onTestbedParams(short[] params) {
        service.broadcastShorts("com.zalletro.tesbed.get", "com.zalletro.extra.compensation_table", params);
    }
}
