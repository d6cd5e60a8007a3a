package com.zalletro.sensitivusgauge.btsmart;

/**
 * Derives a per-minute rate from a wrapping 16-bit counter and a tick value that wraps at
 * tickWrap.
 */
public class RotationRateCalculator {
    private boolean hasSample = false;
    private int lastTick;
    private int lastCounter;
    private long lastUpdateMillis;
    private int rate;
    private boolean rateValid = false;
    private final int sensorIndex;
    private final int pulsesPerRevolution;
    private final int tickWrap;

    RotationRateCalculator(int pulsesPerRevolution, int sensorIndex, int tickWrap) {
        this.sensorIndex = sensorIndex;
        this.pulsesPerRevolution = pulsesPerRevolution;
        this.tickWrap = tickWrap;
    }

    void update(int counter, int ticks) {
        if (hasSample) {
            if (lastCounter != counter) {
                // Wrap example: tickWrap 1000, lastTick 990, ticks 10 gives 20.
                int tickDiff = (ticks >= lastTick) ? (ticks - lastTick) : (tickWrap + ticks - lastTick);
                // Counter 4 after 65530 gives 10. An equal counter never reaches here.
                int counterDiff = (counter > lastCounter) ? (counter - lastCounter) : (65536 + counter - lastCounter);
                // 20 ticks over 10 counts with 1 pulse gives 20 * 60 * 1 / 10 = 120.
                int freq = tickDiff * 60 * pulsesPerRevolution / counterDiff;
                rate = (freq < 0) ? 0 : freq;
                rateValid = true;
                lastUpdateMillis = System.currentTimeMillis();
            } else {
                // The last rate is held while the counter stands still, then drops to 0 after 3 s.
                if (System.currentTimeMillis() - lastUpdateMillis > 3000)
                    rate = 0;
            }
        }
        // The first update after construction or reset only records a baseline.
        hasSample = true;
        lastCounter = counter;
        lastTick = ticks;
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
