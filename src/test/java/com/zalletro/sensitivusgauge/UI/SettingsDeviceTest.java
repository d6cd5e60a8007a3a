/*
 * Checks the device settings screen reached from drawer item 4 against a connected simulated
 * meter. The preferences show and write the meter's own values, and a saved and restored screen
 * state keeps them. Seven taps on the firmware line turn on the developer backdoor, which adds
 * developer items both to this screen and to the dashboard drawer.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListView;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen from drawer item 4: the meter's own settings and the developer unlock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDeviceTest {
    @Test
    public void readsAndWritesTheMetersSettings() {
        AppRun run = AppRun.connected();
        // The meter holds its trim in tenths, so -25 here should appear as the summary "-2" and as
        // picker value -2 below.
        run.meter.offsetTenths = -25;
        run.meter.sensorAveraging = 4;
        run.tapDrawer(4);
        SettingsActivity settings = AppRun.next(run.dashboard, SettingsActivity.class);
        Preference trim = settings.settingsFragment.findPreference("power_trim");
        // The trim stays disabled until the screen has read the meter's settings, so reading its
        // summary any earlier would see no value.
        run.waitFor(() -> trim.isEnabled());
        assertEquals("-2", trim.getSummary().toString());
        // The screen's state, saved before the trim's dialog was ever opened, restores the meter's value.
        android.os.Bundle saved = new android.os.Bundle();
        // Saving and restoring before the dialog opens checks that a restored state does not
        // replace the value read from the meter; the picker must still show -2.
        settings.settingsFragment.getPreferenceScreen().saveHierarchyState(saved);
        settings.settingsFragment.getPreferenceScreen().restoreHierarchyState(saved);
        AppRun.tapPreference(settings, "power_trim");
        assertEquals(-2, ((NumberPickerPreference) trim).getPickerValue());
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).cancel();
        assertEquals("4", settings.settingsFragment.findPreference("pref_sensor_averaging").getSummary().toString());
        assertTrue(settings.settingsFragment.findPreference("pref_firmware_version").getSummary().toString().startsWith("SG71 revision 2"));

        AppRun.tapPreference(settings, "antenna_right");
        // Tapping the right-antenna item writes mode 1 to the meter, and the test waits for the
        // meter to receive it.
        run.waitFor(() -> run.meter.mode == 1);
        AppRun.tapPreference(settings, "pref_sensor_averaging");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing list item 3 must set the meter's averaging to 8.
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        run.waitFor(() -> run.meter.sensorAveraging == 8);
        // Writing the averaging must leave the trim of -25 tenths as it was.
        assertEquals(-25, run.meter.offsetTenths);

        // Seven taps on the firmware line unlock the developer items, here and in the drawer.
        assertNull(settings.settingsFragment.findPreference("pref_zpider_inverse"));
        for (int tap = 0; tap < 7; tap++) {
            AppRun.tapPreference(settings, "pref_firmware_version");
        }
        assertTrue(PowerMeterApp.isBackdoorEnabled());
        // The developer preference is added only after the host runs for a short time, not at the
        // moment of the seventh tap.
        Host.run(100);
        assertNotNull(settings.settingsFragment.findPreference("pref_zpider_inverse"));
        settings.finish();
        // The drawer is rebuilt by hand after the settings close, so it picks up the backdoor
        // items 100 and 210.
        run.dashboard.updateMenuItems();
        assertTrue(run.drawerShows(100));
        assertTrue(run.drawerShows(210));
    }
}
