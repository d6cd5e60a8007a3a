/*
 * Queued device command that asks the shared BikeSensorProtocol to connect to one address when the
 * worker runs it.
 */
package com.zalletro.sensitivusgauge.btsmart;

class ConnectTask implements Runnable {
    final String address;
    final BikeSensorProtocol connection;

    public ConnectTask(BikeSensorProtocol connection, String address) {
        this.address = address;
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.connect(address);
    }
}
