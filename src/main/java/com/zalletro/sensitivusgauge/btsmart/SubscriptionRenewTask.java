/*
 * Extends the trip licenses on the sensor through an authenticated exchange. It builds a five-byte
 * request, derives a sequence from it with the session key, writes that as a long argument and
 * sends the extend command. It then reports success or failure through RenewCallback.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class SubscriptionRenewTask extends AuthenticatedTask
{
    private final byte licenseCount;
    private final RenewCallback callback;

    SubscriptionRenewTask(BikeSensorProtocol bleConnection, int licenseCount, RenewCallback callback)
    {
        super(bleConnection);
        // The count is narrowed to a byte, so values above 127 wrap; for example, 200 becomes -56.
        this.licenseCount = (byte)licenseCount;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        try
        {
            byte[] sequence = deriveSessionKey(new byte[] { 1, licenseCount, 0, 0, 0});
            // Both the write and the send use sequence.length - 8 as the length, which leaves the
            // last eight bytes of the derived sequence outside it.
            connection.writeLongArg(sequence, 0, sequence.length - 8);
            connection.sendTripsExtend(licenseCount, sequence, sequence.length - 8);
            callback.onRenewed(true);
            Log.d("SubscriptionRenewTask", "Renewed licenses to " + licenseCount);
        }
        catch(IOException | NoSuchAlgorithmException | BleException ex)
        {
            // Any of the three caught exception types ends the run with onRenewed(false) instead
            // of true.
            callback.onRenewed(false);
            Log.w("SubscriptionRenewTask", ex.getMessage());
        }
    }

    public interface RenewCallback
    {
        void onRenewed(boolean success);
    }
}
