/*
 * Holds a BLEService reference as a BleComponent and has no behaviour of its own.
 */
package com.zalletro.sensitivusgauge.btsmart;

class BleServiceHolder implements BleComponent {
    final BLEService service;

    BleServiceHolder(BLEService service) {
        this.service = service;
    }
}
