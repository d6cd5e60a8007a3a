/*
 * Counts whole seconds only while the timer is both enabled and in use, and adds each counting
 * stretch to a running total. It tells its listener when counting starts or stops. activate,
 * deactivate and setEnabled each change one condition and then recompute the counting state.
 */
package com.zalletro.sensitivusgauge.rawlog;

public class ElapsedTimer {

    private int accumulated;
    private boolean counting;
    private long startedAt;

    private boolean inUse;
    private final ElapsedListener listener;
    private boolean enabled;

    public ElapsedTimer(ElapsedListener listener) {
        this.listener = listener;
    }

    /**
     * Listener calls happen after the lock is released. Example: if counting starts at second 100
     * and stops at 130, 30 is added to accumulated.
     */
    private void updateCounting() {
        boolean changed = false;
        synchronized (this) {
            boolean newCounting = enabled && inUse;
            if (newCounting != counting) {
                changed = true;
                counting = newCounting;
                long now = System.currentTimeMillis() / 1000;
                if (counting) {
                    startedAt = now;
                } else {
                    accumulated += now - startedAt;
                    startedAt = 0;
                }
            }
        }
        if (changed) {
            if (counting) {
                listener.onActive();
            } else {
                listener.onInactive();
            }
        }
    }

    public int getElapsed() {
        synchronized (this) {
            // A startedAt of zero marks that no stretch is open, so only the stored total is
            // returned.
            if (startedAt == 0) {
                return accumulated;
            }
            long now = System.currentTimeMillis() / 1000;
            return accumulated + (int)(now - startedAt );
        }
    }

    public void activate() {
        inUse = true;
        updateCounting();
    }

    public void deactivate() {
        inUse = false;
        updateCounting();
    }

    public void reset() {
        synchronized (this) {
            accumulated = 0;
            // While counting, counting goes on from now.
            startedAt = counting ? System.currentTimeMillis() / 1000 : 0;
        }
    }

    /**
     * Sets the total without touching an open stretch; RawLogger uses it to restore time read back
     * from an existing log.
     */
    public void setAccumulated(int accumulated) {
        this.accumulated = accumulated;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateCounting();
    }

    public interface ElapsedListener {
        void onInactive();
        void onActive();
    }
}
