/*
 * Checks that a connected meter's live values reach the dashboard. The title shows the meter's
 * name in the normal tool-strip colour, and fed power, pedalling and battery samples show in the
 * trackers and the battery icon. A direct redraw reads the same values back from the service. A
 * switched-off meter dims the title, resets the trackers to "-" and hides the battery icon.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Each tracker is an included layout whose shown text sits in its child with id tracker_value.
     */
    private static String tracker(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id).findViewById(R.id.tracker_value)).getText().toString();
    }

    @Test
    public void showsTheMetersLiveData() {
        AppRun run = AppRun.connected();
        DashboardActivity dashboard = run.dashboard;
        TextView title = dashboard.getSupportActionBar().getCustomView().findViewById(R.id.titleTextView);
        assertEquals(AppRun.NAME, title.getText().toString());
        assertEquals(dashboard.getColor(R.color.toolStripTextColor), title.getCurrentTextColor());

        // Between the two power samples the third argument rises by one and the fourth by 1024,
        // and the cadence tracker shows 60; power shows the later sample, 260.
        run.meter.sendPower(250, 48, 10, 1024);
        run.meter.sendPower(260, 48, 11, 2048);
        run.meter.sendPedalling(35, 70);
        run.meter.sendBattery(55);
        // Runs pending work so the four samples reach the views before they are read.
        Host.run(300);

        assertEquals("260", tracker(dashboard, R.id.power_tracker));
        assertEquals("60", tracker(dashboard, R.id.cadence_tracker));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.lr_balance_tracker).getVisibility());
        // A left share of 48 is shown with the right share, 100 - 48 = 52.
        assertEquals("48 - 52", tracker(dashboard, R.id.lr_balance_tracker));
        assertEquals("35.0", tracker(dashboard, R.id.pedal_smoothness));
        assertEquals("70.0", tracker(dashboard, R.id.torque_effectiveness));
        ImageView battery = dashboard.findViewById(R.id.battery_level);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // Android drawable levels run from 0 to 10000, so a battery of 55 percent shows as level
        // 55 * 100 = 5500.
        assertEquals(5500, battery.getDrawable().getLevel());

        // A later redraw reads the same values back from the service.
        dashboard.updateAll();
        assertEquals("260", tracker(dashboard, R.id.power_tracker));
        assertEquals("60", tracker(dashboard, R.id.cadence_tracker));
        assertEquals(5500, battery.getDrawable().getLevel());

        // The link drops: the title dims and the trackers clear.
        run.meter.switchOff();
        run.waitFor(() -> "-".equals(tracker(dashboard, R.id.power_tracker)));
        assertEquals(dashboard.getColor(R.color.toolStripTextColorDark), title.getCurrentTextColor());
        assertEquals(View.INVISIBLE, battery.getVisibility());
    }
}
