package com.zalletro.sensitivusgauge.metrics;

import android.util.Log;

import java.util.Locale;

// Contains ride statistics. They are not persisted.
public class RideStats
{
    private boolean enabled;
    // total power summed.
    private long sum;
    // total time samples.
    private long count;

    private int maxValue;
    // last time sample submitted, in seconds.
    private long lastTime;

    /**
     * Time-weighted: each sample counts for the seconds since the previous one. Example: 200 W
     * first (1 s), then 300 W three seconds later, gives (200 + 900) / 4 = 275.
     */
    public int getAverage()
    {
        if (count != 0)
            return (int)(sum / count);
        return 0;
    }

    public int getMax()
    {
        return maxValue;
    }

    /**
     * Clearing lastTime makes the first sample after a reconnect count as one second instead of
     * spanning the disconnected gap.
     */
    public void onConnected() {
        Log.d("RideStats", "onConnected");
        lastTime = 0;
    }

    public void onDisconnect() {
        Log.d("RideStats", "onDisconnect");
    }

    public void addSample(int value)
    {
        // While disabled the totals stay as they are.
        if (!enabled)
            return;
        if (maxValue < value)
            maxValue = value;
        int deltaSeconds = 1; // the first sample counts as one second.
        long now = System.currentTimeMillis()/1000;
        // Samples in the same second give delta 0 and add nothing.
        if (lastTime != 0)
            deltaSeconds = (int)(now - lastTime);
        count = count + deltaSeconds;
        sum = sum + deltaSeconds * value;
        lastTime = now;
    }



    /**
     * Turn the calculator on or off. When it is turned on, clear and reset
     * the state.
     * @param value true iff rideStats calculator should run.
     */
    public void setEnabled(boolean value)
    {
        Log.d("RideStats", String.format(Locale.getDefault(), "enable(%s)", value ? "true":"false"));
        // Enabling clears all totals; disabling keeps them for display.
        if (enabled != value)
        {
            enabled = value;
            if (enabled)
            {
                maxValue = 0;
                sum = 0;
                lastTime = 0;
                count = 0;
            }
        }
    }
}
