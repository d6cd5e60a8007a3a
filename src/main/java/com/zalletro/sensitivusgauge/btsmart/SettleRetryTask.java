/*
 * Reads version information from the device with up to three attempts, each preceded by a 100 ms
 * pause. Any exception counts as a failed attempt, and after the third failure the task ends
 * silently.
 */
package com.zalletro.sensitivusgauge.btsmart;

class SettleRetryTask implements Runnable {

    private final BikeSensorProtocol device;

    SettleRetryTask(BikeSensorProtocol device) {
        this.device = device;
    }

    private void pauseBriefly() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            // Do nothing
        }
    }

    @Override
    public void run() {
        int retries = 3;
        while (retries > 0) {
            try {
                pauseBriefly();
                device.readVersionInformation();
                break;
            } catch (Exception ignored) {
                retries--;
            }
        }
    }
}
