/*
 * Wraps an exception in a Runnable so that whoever runs it reports the exception through
 * PowerMeterApp.reportException, with true as the second argument.
 */
package com.zalletro.sensitivusgauge.btsmart;

import com.zalletro.sensitivusgauge.PowerMeterApp;

class ErrorReporter implements Runnable {
    final ServiceDiscoveryTask owner;
    final Exception error;

    ErrorReporter(ServiceDiscoveryTask owner, Exception error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        PowerMeterApp.reportException(error, true);
    }
}
