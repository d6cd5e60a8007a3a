/*
 * Registers one receiver with the app's LocalBroadcastManager for all the given actions and keeps
 * every intent it receives, in arrival order. last reads that list from the end, so it returns the
 * newest intent of an action.
 */
package com.zalletro.sensitivusgauge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions. */
public final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list lets last iterate while onReceive appends.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    public static Broadcasts of(String... actions) {
        Broadcasts broadcasts = new Broadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of this action, or null. */
    public Intent last(String action) {
        // Scanning backwards stops at the most recent match; with no match the loop ends and null
        // is returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
