/*
 * Sends the device an authenticated trip command through DeviceConnection. With permanent false it
 * extends trips; with permanent true it sends a boot signature. Both paths first write the derived
 * proof and then report through MakePermanentCallback.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class MakePermanentTask extends AuthenticatedTask {
    private final MakePermanentCallback callback;
    private boolean permanent;

    public MakePermanentTask(DeviceConnection connection, MakePermanentCallback callback) {
        this(connection, callback, false);
    }

    @Override
    public void run() {
        try {
            // The command byte is 3 when permanent and 2 otherwise, and it goes into the hash, so
            // the proof is tied to the chosen path.
            byte[] derived = deriveSessionKey(new byte[]{(byte) (permanent ? 3 : 2)});
            // Writes the first 32 of the 40 derived bytes, and the same length goes to the
            // follow-up call.
            connection.writeLongArg(derived, 0, derived.length - 8);
            if (permanent) {
                connection.sendBootSignature(derived, derived.length - 8);
                callback.onResult(true);
                Log.d("MakePermanentTask", "Reset permanent trips");
            } else {
                connection.extendTrips(derived, derived.length - 8);
                callback.onResult(true);
                Log.d("MakePermanentTask", "Made trips permanent");
            }
        } catch (IOException | BleException | NoSuchAlgorithmException e) {
            // Only the three caught exception types report false; any other exception leaves run
            // without calling the callback.
            callback.onResult(false);
            Log.w("MakePermanentTask", e.getMessage());
        }
    }

    public MakePermanentTask(DeviceConnection connection, MakePermanentCallback callback, boolean permantent) {
        super(connection);
        this.callback = callback;
        this.permanent = permantent;
    }

    public interface MakePermanentCallback {
        void onResult(boolean result);
    }
}
