/*
 * Maps a flight-mode result to one broadcast action: success adds success=1 and failure sends the
 * plain action.
 */
package com.zalletro.sensitivusgauge.btsmart;

class FlightModeNotifier implements EnterFlightModeTask.FlightModeCallback {
    final BLEService service;

    FlightModeNotifier(BLEService service) {
        this.service = service;
    }

    @Override
    public void onResult(boolean success) {
        if (success)
            service.broadcastInt("com.zalletro.power.flight_mode.entering", "success", 1);
        else
            service.broadcastAction("com.zalletro.power.flight_mode.entering");
    }
}
