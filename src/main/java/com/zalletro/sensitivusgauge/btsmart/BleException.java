/*
 * Checked exception carrying only a message, caught by these device tasks alongside IOException.
 */
package com.zalletro.sensitivusgauge.btsmart;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
