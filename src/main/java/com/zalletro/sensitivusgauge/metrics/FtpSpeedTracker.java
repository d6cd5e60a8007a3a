/*
 * Estimates FTP from power samples that recordSample takes at most once per second. Those samples
 * go into a ring buffer of 1200 slots, and the buffer keeps a running sum. Gaps of 2 to 60 seconds
 * are filled by linear interpolation, and longer gaps restart the window. Until the window is
 * full, the listener hears each change in the partial average. Once it is full, only new highs of
 * the full-window average are kept, saved and reported. Every reported value is 95% of the
 * average, rounded. Completion, the best average, the connect count and the start time are stored
 * in shared preferences and restored on construction. A once-per-second timer reports free slots
 * to the listener while the tracker is enabled.
 */
package com.zalletro.sensitivusgauge.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.util.PeriodicTimer;

import java.io.Closeable;
import java.util.Date;
import java.util.Locale;

/**
 * Estimates FTP as 95% of the rolling average over the last 1200 one second samples.
 */
public class FtpSpeedTracker implements Closeable {
    private final Context context;
    final FtpListener listener;
    private boolean enabled;
    private boolean connected;
    private static final String PREF_FTP_COMPLETED = "pref_ftp_completed";
    private static final String PREF_FTP_MAX_AVERAGE = "pref_ftp_max_average";
    private static final String PREF_FTP_CONNECT_COUNT = "pref_ftp_connect_count";
    private static final String PREF_FTP_START_TIME = "pref_ftp_start_time";
    /**
     * Gives a 20-minute window at one sample per second; getSampleCapacity exposes this size.
     */
    private static final int SAMPLE_COUNT_MAX = 1200;
    /**
     * Written by FtpProgressTask: the free-slot count last reported.
     */
    int lastReportedFreeSlots;

    public interface FtpListener {
        void onProgressUpdated(int spaceRemaining, boolean done);
        void onAverageUpdated(int average, boolean done);
    }

    public static int getSampleCapacity() {
        return SAMPLE_COUNT_MAX;
    }

    private Date startTime;
    private int connectCount;

    // these samples are power values, one per second.
    // between connections, if there is a gap we fill in the missing values through interpolation.
    private int[] samples = new int[SAMPLE_COUNT_MAX];

    /**
     * Time of the last sample in whole epoch seconds; 0 means no sample yet, which makes the next
     * sample start the window.
     */
    private long lastSampleTime;
    private int sampleIndex = 0;
    private long sampleSum = 0;
    private int sampleCount = 0;
    /**
     * Holds the latest partial-window average and is reported until the window first fills.
     */
    private int maxEstimate;
    boolean completed;
    /**
     * The highest full-window average; reset sets it to -1, so the first full-window average, even
     * 0, becomes the new high.
     */
    private int maxAverage;

    private PeriodicTimer progressTimer = new PeriodicTimer(1000, new FtpProgressTask(this));

    public FtpSpeedTracker(Context ctx, FtpListener listener, boolean enabledInitially) {

        context = ctx;
        this.listener = listener;
        enabled = enabledInitially;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        maxAverage = sp.getInt(PREF_FTP_MAX_AVERAGE, 0);
        completed = sp.getBoolean(PREF_FTP_COMPLETED, false);
        connectCount = sp.getInt(PREF_FTP_CONNECT_COUNT, 0);
        // A restored completed run is shown as a full window of zeros. This makes
        // getFreeSampleSlots return 0, and later averages run over all 1200 slots.
        if (completed) {
            sampleCount = samples.length;
            for (int ii = 0; ii < samples.length; ii++)
                samples[ii] = 0;
        }
        long startTimeLong = sp.getLong(PREF_FTP_START_TIME, -1);
        if (startTimeLong > 0)
            startTime = new Date(startTimeLong);
    }

    private void updateMaxAverage(int average) {
        if (maxAverage < average) {
            maxAverage = average;
            //save.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt(PREF_FTP_MAX_AVERAGE, maxAverage);
            spe.apply();
            // Rounds 95% of the average; for example, 250 gives (23750 + 50) / 100 = 238.
            listener.onAverageUpdated((maxAverage * 95 + 50) / 100, true);
        }
    }

    private void clearMaxAverage() {
        maxAverage = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.remove(PREF_FTP_MAX_AVERAGE);
        spe.apply();
    }

    private int getPreviousSample() {
        if (sampleCount == 0)
            return 0;
        // sampleIndex points at the next slot to write, so the newest sample is just before it,
        // wrapping to the last slot when the index is 0.
        if (sampleIndex == 0)
            return samples[samples.length - 1];
        else
            return samples[sampleIndex - 1];
    }

    private void reset() {
        for (int ii = 0; ii < samples.length; ii++)
            samples[ii] = 0;
        sampleIndex = 0; // index to insert into sample array.
        sampleSum = 0;
        sampleCount = 0;
        lastSampleTime = 0;
        maxEstimate = 0;
        // Makes getEstimatedAverage fall back to maxEstimate until a full window sets a real
        // maximum.
        maxAverage = -1;
        setStartTime(new Date());
    }

    private void updateThrottling() {
        // The progress timer runs only while enabled; onDisconnect leaves it running.
        if (enabled)
            progressTimer.start();
        else
            progressTimer.stop();
    }

    public void close() {
        progressTimer.stop();
    }

    public int getConnectCount() {
        return connectCount;
    }

    public int getEstimatedAverage() {
        // A full-window maximum takes priority; before one exists, the rounded partial estimate is
        // returned.
        if (maxAverage > 0)
            return (maxAverage * 95 + 50) / 100;
        return (maxEstimate * 95 + 50) / 100;
    }

    public int getFreeSampleSlots() {
        return samples.length - sampleCount;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void onConnected() {
        // The incremented count is saved to preferences at once, so it counts connections across
        // restarts until setEnabled(true) resets it.
        setConnectCount(getConnectCount() + 1);
        Log.d("FTP", "onConnected" + getConnectCount());
        connected = true;
        updateThrottling();
    }

    public void onDisconnect() {
        Log.d("FTP", "onDisconnect");
        connected = false;
    }

    /**
     * Process ftp estimate by computing 95% of rolling 20 minute average
     *
     * @param watts new power sample in watts
     */
    private void addSample(int watts) {
        // add to sample history.
        sampleSum = sampleSum + watts - samples[sampleIndex];
        samples[sampleIndex] = watts;
        sampleIndex = sampleIndex + 1;
        if (sampleIndex >= samples.length)
            sampleIndex = 0;
        if (sampleCount < samples.length)
            sampleCount++;
        boolean isComplete = sampleCount == samples.length;
        if (isComplete)
            setCompleted(true);

        // sampleCount is at least 1 here because it was just raised, so the division cannot be by
        // zero.
        int average = (int) (sampleSum / sampleCount);
        if (isComplete) {
            updateMaxAverage(average);
        } else {
            // don't bother updating the notification if there's no change.
            if (maxEstimate != average) {
                maxEstimate = average;
                listener.onAverageUpdated((maxEstimate * 95 + 50) / 100, false);
            }
        }
    }

    private void setConnectCount(int value) {
        // save.
        if (connectCount != value) {
            connectCount = value;
            //save.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt(PREF_FTP_CONNECT_COUNT, connectCount);
            spe.apply();
        }
    }


    public void recordSample(int ftp) {
        if (!enabled)
            return;
        // Times are whole seconds, so a second sample in the same second gives delta 0 and is
        // dropped, as is any negative delta.
        long s = System.currentTimeMillis() / 1000;
        if (lastSampleTime == 0) {
            lastSampleTime = s;
            addSample(ftp);
        } else {
            int delta = (int) (s - lastSampleTime);
            // The 60-second limit separates a gap that gets filled from a break that discards the
            // whole window.
            if (delta > 60) {
                // if samples are too far apart then start over.
                sampleSum = 0;
                sampleIndex = 0; // index to insert into sample array.
                sampleCount = 0;
                for (int ii = 0; ii < samples.length; ii++)
                    samples[ii] = 0;
                lastSampleTime = s;
                addSample(ftp);
            } else if (delta > 1) {
                // if there is a gap, interpolate the intermediate samples.
                int last = getPreviousSample();
                // Example: last 200, ftp 260, delta 3 gives inc 20480 in 1/1024 units. The loop
                // then adds 220, 240 and 260, so the last filled sample equals ftp, and
                // lastSampleTime ends at s.
                int gap = (ftp - last);

                // 1024 is the fixed point scale of the interpolation step.
                int inc = (gap * 1024 / delta);
                for (int ii = 1; ii <= delta; ii++) {
                    lastSampleTime = lastSampleTime + 1;
                    // Adding 512 before dividing by 1024 rounds half up; the step is computed
                    // once, so rounding errors do not build up.
                    addSample((inc * ii + 512) / 1024 + last);
                }
            } else if (delta == 1) {
                lastSampleTime = s;
                addSample(ftp);
            }
        }
    }

    private void setCompleted(boolean value) {
        // save.
        if (completed != value) {
            completed = value;
            //save.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean(PREF_FTP_COMPLETED, completed);
            spe.apply();
        }
    }

    /**
     * Saves only when the time actually changes, so repeated calls with the same time cause no
     * preference write.
     */
    private void setStartTime(Date date) {
        if (startTime == null || startTime.getTime() != date.getTime()) {
            // save.
            startTime = date;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putLong(PREF_FTP_START_TIME, startTime.getTime());
            spe.apply();
        }
    }

    /**
     * Turn the calculator on or off. When it is turned on, clear and reset
     * the state.
     *
     * @param value true iff calculator should run.
     */
    public void setEnabled(boolean value) {
        Log.d("FTP", String.format(Locale.getDefault(), "enable(%s)", value ? "true" : "false"));
        // Enabling clears all progress: the connect count becomes 1 if a link is already up, and
        // the completed flag and saved maximum are wiped. Then reset empties the window and stamps
        // a new start time. Disabling keeps the data but stops further samples.
        if (enabled != value) {
            if (value) {
                setConnectCount(connected ? 1 : 0);
                setCompleted(false);
                clearMaxAverage();
                reset();
            }
            enabled = value;
            // The flag value is nonzero only when enabling.
            BLEService.sendNotificationChange("FTP", (value ? 0x20000000 : 0));
            // While disconnected the timer is left as it is; the next onConnected applies the new
            // enabled state.
            if (connected)
                updateThrottling();
        }
    }
}
