/*
 * Adapts BLEService to TaskQueue: the pending check reads commandQueue under that queue's own
 * lock, and enqueue delegates to enqueueCommand.
 */
package com.zalletro.sensitivusgauge.btsmart;

class ServiceTaskQueue implements TaskQueue {
    final BLEService service;

    ServiceTaskQueue(BLEService service) {
        this.service = service;
    }

    @Override
    public boolean hasPendingTasks() {
        synchronized (service.commandQueue) {
            return !service.commandQueue.isEmpty();
        }
    }

    @Override
    public void enqueue(Runnable command) {
        service.enqueueCommand(command);
    }
}
