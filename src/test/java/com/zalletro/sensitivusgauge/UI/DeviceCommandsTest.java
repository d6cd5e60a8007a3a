package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.Broadcasts;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zero calibration, power off, keep alive and flight mode from the dashboard's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
    @Test
    public void drawerCommandsReachTheMeter() {
        // The licence check at connect ends in a snackbar of its own; it settles first, so that
        // it does not push the calibration's snackbar aside.
        Broadcasts settled = Broadcasts.of("com.zalletro.processing.completed");
        AppRun run = AppRun.connected();
        run.waitFor(() -> settled.last("com.zalletro.processing.completed") != null);
        run.meter.gaugeRef = 2100;

        run.tapDrawer(2);
        run.waitFor(() -> AppRun.snackbars(run.dashboard).contains(AppRun.string(R.string.zero_cal_complete)));
        assertTrue(run.meter.zeroValue == 2100 - 2025);

        PowerMeterApp.enableBackdoor();
        run.dashboard.updateMenuItems();
        run.tapDrawer(101);
        run.waitFor(() -> run.meter.sleepTimeout == 2);
        run.tapDrawer(102);
        run.waitFor(() -> run.meter.sleepTimeout == 65535);

        run.tapDrawer(6);
        assertTrue(AppRun.dialogText().equals(AppRun.string(R.string.use_charger_to_wakeup)));
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        run.waitFor(() -> AppRun.snackbars(run.dashboard).contains(AppRun.string(R.string.entering_flight_mode)));
        run.waitFor(() -> !run.meter.isConnected());
    }
}
