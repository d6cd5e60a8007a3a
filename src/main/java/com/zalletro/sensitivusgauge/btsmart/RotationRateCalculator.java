package com.zalletro.sensitivusgauge.btsmart;

/**
 * Derives a per-minute rate from an event time that wraps at eventTimeWrap, counted in
 * timeUnitsPerSecond, and a revolution count that wraps at revolutionWrap.
 */
public class RotationRateCalculator {
    private boolean hasSample = false;
    private int lastRevolutions;
    private int lastEventTime;
    private long lastUpdateMillis;
    private int rate;
    private boolean rateValid = false;
    private final int eventTimeWrap;
    private final int timeUnitsPerSecond;
    private final int revolutionWrap;

    RotationRateCalculator(int timeUnitsPerSecond, int eventTimeWrap, int revolutionWrap) {
        this.eventTimeWrap = eventTimeWrap;
        this.timeUnitsPerSecond = timeUnitsPerSecond;
        this.revolutionWrap = revolutionWrap;
    }

    void update(int eventTime, int revolutions) {
        if (hasSample) {
            if (lastEventTime != eventTime) {
                // Wrap example: revolutionWrap 1000, lastRevolutions 990, revolutions 10 gives 20.
                int revolutionDiff = (revolutions >= lastRevolutions) ? (revolutions - lastRevolutions) : (revolutionWrap + revolutions - lastRevolutions);
                // Event time 4 after 65530 gives 10. An equal event time never reaches here.
                int timeDiff = (eventTime > lastEventTime) ? (eventTime - lastEventTime) : (eventTimeWrap + eventTime - lastEventTime);
                // 20 revolutions over 10 time units at 1 unit per second gives 20 * 60 * 1 / 10 = 120.
                int freq = revolutionDiff * 60 * timeUnitsPerSecond / timeDiff;
                rate = (freq < 0) ? 0 : freq;
                rateValid = true;
                lastUpdateMillis = System.currentTimeMillis();
            } else {
                // The last rate is held while the event time stands still, then drops to 0 after 3 s.
                if (System.currentTimeMillis() - lastUpdateMillis > 3000)
                    rate = 0;
            }
        }
        // The first update after construction or reset only records a baseline.
        hasSample = true;
        lastEventTime = eventTime;
        lastRevolutions = revolutions;
    }

    /**
     * rate keeps its last value. Only the validity flag and baseline are cleared.
     */
    void reset() {
        rateValid = false;
        hasSample = false;
    }

    int getRate() {
        return rate;
    }

    boolean isRateValid() {
        return rateValid;
    }
}
