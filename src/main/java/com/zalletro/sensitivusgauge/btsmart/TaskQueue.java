/*
 * Queue abstraction with two operations: report whether work is pending and add a Runnable.
 */
package com.zalletro.sensitivusgauge.btsmart;

interface TaskQueue {
    boolean hasPendingTasks();
    void enqueue(Runnable command);
}
