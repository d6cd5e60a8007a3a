/*
 * Bit-mask signal shared between threads: raiseFlags ORs bits in and wakes one waiting thread, and
 * awaitFlags blocks for up to a timeout in milliseconds until any wanted bit is set, then clears
 * and returns just those bits.
 */
package com.zalletro.sensitivusgauge.util;

public class EventFlags {
    private volatile int flags = 0;
    private final Object lock = new Object();

    public void raiseFlags(int f) {
        synchronized (lock) {
            flags |= f;
            lock.notify();
        }
    }

    public int awaitFlags(int filter, int timeout) {
        int result = 0;
        long endTime = System.nanoTime() + (long)timeout * 1000000;
        synchronized (lock) {
            int waitedFlags = flags & filter;
            boolean signaled = waitedFlags != 0;
            long remaining;
            // remaining is in whole milliseconds, so the wait ends once less than 1 ms is left; a
            // timeout of 0 or less only checks the flags once.
            while (!signaled && (remaining = (endTime - System.nanoTime()) / 1000000) > 0) {
                try {
                    lock.wait(remaining);
                    waitedFlags = flags & filter;
                    signaled = waitedFlags != 0;
                } catch (Exception ignore) {}
            }
            // Only matched bits are consumed, e.g. flags 0b0101 with filter 0b0100 returns 4 and
            // leaves 0b0001; on timeout waitedFlags is 0 and nothing changes.
            flags = flags & ~waitedFlags;
            result = waitedFlags;
        }
        return result;
    }
}
