/*
 * Worker-thread entry point that runs TaskQueue.runLoop until a queued null stops it.
 */
package com.zalletro.sensitivusgauge.util;

class TaskQueueRunner implements Runnable {

    final TaskQueue queue;

    TaskQueueRunner(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.runLoop();
    }
}
