/*
 * IOException subtype for GATT failures, so callers' IOException catches also handle it.
 */
package com.zalletro.sensitivusgauge.btsmart;

import java.io.IOException;

class GattException extends IOException {
    public GattException() {}
    public GattException(String message) {
        super(message);
    }
}
