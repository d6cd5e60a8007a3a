package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.standin.Host;
import com.zalletro.sensitivusgauge.standin.SimulatedPowerMeter;
import com.zalletro.sensitivusgauge.trackers.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void liveData() {
        Host.setUp();
        SimulatedPowerMeter meter = Host.switchOn("C0:FF:EE:00:00:01", "SG71-12345");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BluetoothDeviceAddress", meter.address).putString("BluetoothDeviceName", meter.name).commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> BLEService.getInstance() != null && BLEService.getInstance().isConnected(), 20000));
        Host.run(500);
        meter.sendPower(250, 48, 10, 1024);
        meter.sendPower(250, 48, 11, 2048);
        Host.run(300);
        System.out.println("commands " + meter.commands);
        TextView value = dashboard.findViewById(R.id.power_tracker).findViewById(R.id.tracker_value);
        assertEquals("250", value.getText().toString());
    }
}
