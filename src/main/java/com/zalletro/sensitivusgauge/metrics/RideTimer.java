/*
 * Keeps track of ride time with a small state machine. Each state change saves the state ordinal,
 * the start time and the frozen duration to shared preferences. A restart therefore resumes
 * counting from the saved start time, not from zero. A one-second tick timer runs only while
 * counting and notifies the listener, and so does each state change. Connection events move a
 * waiting timer into counting. Ride time is computed from wall-clock time, not by adding up ticks.
 */
package com.zalletro.sensitivusgauge.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalletro.sensitivusgauge.util.PeriodicTimer;

import java.io.Closeable;
import java.util.Date;

/**
 * Counts ride time. When started while not connected, counting begins with
 * the first connection.
 * <p>
 * The state is restored from shared preferences on construction.
 * </p>
 */
public class RideTimer implements Closeable {
    private static final String PREF_RIDETIME_DURATION = "pref_ridetime_duration";
    private static final String PREF_RIDETIME_START = "pref_ridetime_start";
    private static final String PREF_RIDETIME_STATE = "pref_ridetime_state";

    private Context context;
    private RideState state;

    RideTimerListener listener;
    private boolean connected = false;

    public interface RideTimerListener {
        void onRideTimeChanged();
    }

    // will the ride timer run when there is a connection?
    enum RideState {
        Init,          // not initialized yet.
        Stopped,       // Ride time not counting.
        WaitInitialConnection, // Ride time will start when there is a connection.
        Counting;
    }

    private PeriodicTimer tickTimer = new PeriodicTimer(1000, new RideTimeTickTask(this));

    public RideTimer(Context context, RideTimerListener listener) {
        this.context = context;
        this.listener = listener;
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        int stateValue = sp.getInt(PREF_RIDETIME_STATE, -1);

        // A missing or out-of-range stored value falls back to Stopped. A stored 0 restores Init,
        // which startIfStopped does not leave.
        if (stateValue < 0 || stateValue >= RideState.values().length)
            state = RideState.Stopped;
        else
            state = RideState.values()[stateValue];

        try {
            this.duration = sp.getInt(PREF_RIDETIME_DURATION, 0);
        } catch (Exception e) {
            // ignore a stored value of the wrong type.
        }
        startTime = sp.getLong(PREF_RIDETIME_START, 0);

        // resume ticking if the stored state is counting.
        if (state == RideState.Counting)
            tickTimer.start();
    }

    private void stop() {
        setState(RideState.Stopped);
    }


    private void startIfStopped() {
        if (state == RideState.Stopped)
            setState(connected ? RideState.Counting : RideState.WaitInitialConnection);
    }


    public void close() {
        tickTimer.stop();
        // setState and reset read context, so neither may be called after close.
        context = null;
    }

    /**
     * Returns the seconds elapsed since the start while counting, the frozen duration while
     * stopped, and 0 in any other state.
     */
    public int getDuration() {
        switch (state) {
            case Counting:
                return (int) ((new Date().getTime() - startTime) / 1000);
            case Stopped:
                return duration;
            default:
                return 0;
        }
    }

    private int duration;
    private long startTime;

    public void onConnected() {
        connected = true;
        // start ride time when we connect for the first time.
        if (state == RideState.WaitInitialConnection)
            setState(RideState.Counting);
    }

    public void onDisconnect() {
        connected = false;
    }

    public void reset() {
        // Only a stopped timer can be zeroed; while counting or waiting, the call does nothing.
        if (state == RideState.Stopped) {
            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            duration = 0;
            spe.putInt(PREF_RIDETIME_DURATION, duration);
            spe.apply();

            listener.onRideTimeChanged();
        }
    }


    private void setState(RideState value) {
        if (this.state == value)
            return;
        Log.d("RideTime", state + " -> " + value);
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        Date now = new Date();
        switch (value) {
            case Init:
                break;
            case Counting:
                tickTimer.start();
                startTime = now.getTime();
                spe.putLong(PREF_RIDETIME_START, startTime);
                break;
            case Stopped:
                tickTimer.stop();
                // Stopping freezes the seconds counted since the start; stopping from any other
                // state records 0.
                if (state == RideState.Counting)
                    duration = (int) (now.getTime() - startTime) / 1000;
                else
                    duration = 0;
                spe.putInt(PREF_RIDETIME_DURATION, duration);
                break;
            case WaitInitialConnection:
                duration = 0;
                spe.putInt(PREF_RIDETIME_DURATION, duration);
                break;
        }
        // The state is saved before the listener is notified, so the listener already sees the new
        // state.
        spe.putInt(PREF_RIDETIME_STATE, value.ordinal());
        spe.apply();
        state = value;
        listener.onRideTimeChanged();
    }

    public void setActive(boolean active) {
        // Activating only leaves Stopped, so calling it again while waiting or counting keeps the
        // original start time.
        if (active)
            startIfStopped();
        else
            stop();
    }
}
