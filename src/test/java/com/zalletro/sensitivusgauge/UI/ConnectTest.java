/*
 * Drives the app end to end under Robolectric through the meter's connection life. The connect
 * screen scans and lists the one meter by name and address. A tap on its row connects it and
 * stores its address and name in the shared preferences. Leaving the screen by Up stops a running
 * scan, and the settings' forget action disconnects the meter and removes both stored values. Each
 * step polls with run.waitFor, because scanning and connecting finish on later looper turns, not
 * within the calling line.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SearchResultList;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void findsConnectsAndForgetsTheMeter() {
        AppRun run = AppRun.fresh();
        run.tapDrawer(1);
        ConnectActivity connect = AppRun.next(run.dashboard, ConnectActivity.class);
        ListView list = connect.findViewById(R.id.scannedDeviceList);
        run.waitFor(() -> list.getAdapter().getCount() == 1 && connect.scanButton.isEnabled());
        // getView with a null convertView inflates a fresh row, so the name and address are read
        // from the adapter's own binding without laying the list out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(AppRun.NAME, ((TextView) row.findViewById(R.id.deviceSelectionName)).getText().toString());
        assertEquals(AppRun.ADDRESS, ((TextView) row.findViewById(R.id.deviceSelectionAddress)).getText().toString());

        list.performItemClick(row, 0, 0);
        // Success is read from the scan result's status, then confirmed on the service and in the
        // stored preferences.
        run.waitFor(() -> connect.scanResults.getResult(0).status == SearchResultList.ConnectionState.Connected);
        assertTrue(BLEService.getInstance().isConnected());
        assertEquals(AppRun.ADDRESS, AppRun.prefs().getString("BluetoothDeviceAddress", null));
        assertEquals(AppRun.NAME, AppRun.prefs().getString("BluetoothDeviceName", null));

        // Up while a new scan runs stops it.
        connect.startScan(null);
        run.waitFor(() -> BLEService.getInstance().isScanning());
        shadowOf(connect).clickMenuItem(android.R.id.home);
        run.waitFor(() -> !BLEService.getInstance().isScanning());

        // Forget power meter, in the settings, disconnects it and clears it.
        run.waitFor(() -> BLEService.getInstance().isConnected());
        run.tapDrawer(4);
        SettingsActivity settings = AppRun.next(run.dashboard, SettingsActivity.class);
        AppRun.tapPreference(settings, "pref_forget_power_meter");
        // The forget action asks for confirmation first; the positive button confirms it.
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        run.waitFor(() -> !BLEService.getInstance().isConnected());
        assertNull(AppRun.prefs().getString("BluetoothDeviceAddress", null));
        assertNull(AppRun.prefs().getString("BluetoothDeviceName", null));
    }
}
