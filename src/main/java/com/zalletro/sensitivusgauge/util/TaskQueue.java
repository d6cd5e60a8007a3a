package com.zalletro.sensitivusgauge.util;

import android.util.Log;

import java.io.Closeable;
import java.util.LinkedList;

/**
 * This class runs a queue of pending tasks
 *
 * Tasks need to implement the Runnable interface.
 * New tasks are added via the {@see enqueue()} method.
 * To tear down the queue call the {@see close()} method.
 */
public class TaskQueue implements Closeable {

    private final LinkedList<Runnable> tasks = new LinkedList<>();

    /**
     * There is a single worker, so tasks run one at a time in enqueue order.
     */
    private final Thread worker = new Thread(new TaskQueueRunner(this));

    public TaskQueue() {
        worker.start();
    }

    /**
     * The main thread loop of the task runner
     */
    final void runLoop() {
        while(true) {
            Runnable task = null;
            synchronized (tasks) {
                // After waking, control returns to the loop so the list is checked again.
                if (tasks.isEmpty()) {
                    try {
                        tasks.wait();
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    task = tasks.removeFirst();
                    if (task == null) {
                        // Null task is the kill signal, terminate
                        Log.i("TaskQueue", "Terminating TaskQueue");
                        break;
                    }
                }
            }
            // The task runs outside the lock, so enqueue is not blocked while it runs.
            if (task != null) {
                try {
                    task.run();
                } catch (Exception e) {
                    // The exception is reported and the loop carries on; Errors are not caught and
                    // end the worker.
                    onTaskError(task, e);
                }
                onTaskFinished(task);
            }
        }
    }

    /**
     * Notifies the work thread that there are no further tasks to be processed.
     * By enqueueing a 'null' value nothing will be processed after this task.
     * The caller will wait until the task was processed and the thread terminated.
     */
    @Override
    public void close() {
        boolean joined = false;
        synchronized (tasks) {
            // Tasks queued before this still run first; tasks enqueued afterwards never run.
            tasks.addLast(null);
            tasks.notifyAll();
        }
        // The join is retried on interrupt, so close returns only after the worker ends. Calling
        // close from a task would block forever, because the worker would wait on itself.
        while(!joined) {
            try {
                worker.join();
                joined = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enqueues a new task for processing.
     * The task is processed on the worker thread, not on the thread that made the call.
     */
    public void enqueue(Runnable task) {
        synchronized (tasks) {
            // Enqueueing null acts as the stop signal, just as close does.
            tasks.addLast(task);
            tasks.notifyAll();
            // Runs with the lock held, so the hook finishes before the worker can take the task.
            onTaskQueued(task);
        }
    }

    public void onTaskError(Runnable task, Exception e) {
        Log.e("TaskQueue", "Exception in task: " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * Occurs after a task is successfully queued.
     *
     * Contract:
     * The implementation must not cause any exceptions.
     *
     * @param task The new task that was added to the queue
     */
    public void onTaskQueued(Runnable task) {
    }

    /**
     * Occurs after a task is processed, either successfully or not.
     *
     * Contract:
     * The implementation must not cause any exceptions.
     *
     * @param task The task that has just finished running.
     */
    public void onTaskFinished(Runnable task) {
    }
}
