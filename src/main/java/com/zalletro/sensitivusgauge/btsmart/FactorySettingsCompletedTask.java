/*
 * When run, broadcasts the factory-settings completion action with success set to 1,
 * unconditionally.
 */
package com.zalletro.sensitivusgauge.btsmart;

class FactorySettingsCompletedTask implements Runnable {
    final BLEService service;

    FactorySettingsCompletedTask(BLEService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.broadcastInt("com.zalletro.factorysetttings.setcompleted", "success", 1);
    }
}
