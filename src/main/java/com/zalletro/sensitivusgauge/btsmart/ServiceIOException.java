/*
 * IOException subtype whose only constructor requires a message.
 */
package com.zalletro.sensitivusgauge.btsmart;

import java.io.IOException;

class ServiceIOException extends IOException {
    ServiceIOException(String message) {
        super(message);
    }
}
