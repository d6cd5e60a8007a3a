/*
 * Walks the hidden developer pages with a connected meter. It covers live sensor values and a zero
 * calibration, then reading and writing the factory settings with a confirm dialog and a failure
 * toast. It also covers the release list for a release published on the debug channel, whose tap
 * hands over to the firmware update screen. The pages are reached through drawer item 100, tapped
 * after PowerMeterApp.enableBackdoor and a resume. Last, the screen is built afresh with Bluetooth
 * off to check that the request to turn it on is made once, not again after the pause and resume
 * that follow a refusal.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.FirmwareTest;
import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The developer pages behind the backdoor: live sensors and zero calibration, factory settings, update from a channel. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperPagesTest {
    @Test
    public void readsSensorsCalibratesWritesFactorySettingsAndOffersChannelReleases() throws Exception {
        // A release on the debug channel only: the dashboard's drawer does not offer it, this page does.
        FirmwareTest.publish(UUID.randomUUID().toString(), null, 43, "Debug");
        AppRun run = AppRun.connected();
        // Waits until the local database lists the published release as compatible, so that the
        // release page later has it to show.
        run.waitFor(() -> LocalDatabase.findCompatibleUpdates(71, 2, 5, (byte) 1, null).length > 0);
        PowerMeterApp.enableBackdoor();
        run.resume();
        run.tapDrawer(100);
        DeveloperSettingsActivity developer = run.open(DeveloperSettingsActivity.class);
        Host.run(300);

        run.meter.sendSensorInput();
        Host.run(100);
        // These texts come from the single sensor input the meter sends; the gauge's bracketed
        // value is 0.0 while no force has been sent.
        assertEquals("3950 mV", AppRun.text(developer, R.id.battery_text));
        assertEquals("2010 (0.0)", AppRun.text(developer, R.id.gauge_1_text));
        assertEquals("-40", AppRun.text(developer, R.id.z_accelerometer_text));
        run.meter.sendForces(65536, 0, 0, 0);
        run.meter.sendSensorInput();
        Host.run(100);
        // After a force of 65536 on the first gauge, the raw reading stays 2010 and the bracketed
        // value changes to 16.0.
        assertEquals("2010 (16.0)", AppRun.text(developer, R.id.gauge_1_text));
        developer.findViewById(R.id.zero_calib_button).performClick();
        run.waitFor(() -> AppRun.string(R.string.zero_cal_complete).equals(ShadowToast.getTextOfLatestToast()));
        // The zero calibration is confirmed both by the toast and by the value the meter received.
        assertEquals(23, run.meter.zeroValue);

        ViewPager pager = developer.findViewById(R.id.pager);
        // Page 2 of the pager holds the factory settings.
        pager.setCurrentItem(2);
        Host.run(300);
        developer.findViewById(R.id.getFactorySettingsButton).performClick();
        Host.run(300);
        EditText a1 = developer.findViewById(R.id.a1EditText);
        // Reading the factory settings fills the editors from the meter, here 1000 for a1 and -3
        // for the temperature offset.
        assertEquals("1000", a1.getText().toString());
        assertEquals("-3", AppRun.text(developer, R.id.TemperatureOffsetEditText));
        a1.setText("1234");
        developer.findViewById(R.id.setFactorySettingsButton).performClick();
        assertEquals("Change factory settings?", AppRun.dialogText());
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        run.waitFor(() -> AppRun.string(R.string.set_factory_settings_completed).equals(ShadowToast.getTextOfLatestToast()));
        // The edited a1 value, 1234, reaches the meter as its first calibration entry.
        assertEquals(1234, run.meter.calibration[0]);
        // A write that the meter reports as failed is told as failed.
        developer.findViewById(R.id.setFactorySettingsButton).performClick();
        // Tapping the dialog's positive button directly and idling the main looper lets the write
        // start. The synchronous broadcast that follows, with success 0, is then the result the
        // page reacts to.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(developer).sendBroadcastSync(
                new Intent("com.zalletro.factorysetttings.setcompleted").putExtra("success", 0));
        assertEquals(AppRun.string(R.string.failed_setting_factory_settings), ShadowToast.getTextOfLatestToast());
        // Lets the rest of this second write's work run before the pager moves on.
        Host.run(300);

        // Page 1 holds the release list.
        pager.setCurrentItem(1);
        Host.run(300);
        RecyclerView releases = developer.findViewById(R.id.update_list);
        // A RecyclerView creates its child rows only on layout, so it is measured and laid out
        // before getChildAt is called.
        releases.measure(0, 0);
        releases.layout(0, 0, 1000, 2000);
        assertEquals(1, releases.getAdapter().getItemCount());
        // The release published with 43 is listed as 1.43.
        assertEquals("1.43", ((android.widget.TextView) releases.getChildAt(0).findViewById(R.id.versionTextView)).getText().toString());
        ((CheckBox) developer.findViewById(R.id.ignoreBootloaderVersion)).setChecked(true);
        releases.getChildAt(0).performClick();
        Intent update = Shadows.shadowOf(developer).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("com.zalletro.ignore_bootloader_version", false));
        // Choosing a release starts the firmware update screen, carrying the checkbox's
        // ignore-bootloader flag, and closes this screen.
        assertTrue(developer.isFinishing());

        // With Bluetooth off, the screen asks once to turn it on, and not again on the resume after a no.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        // setup takes the new screen through create, start and resume, where it finds Bluetooth
        // off.
        ActivityController<DeveloperSettingsActivity> again = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Shadows.shadowOf(again.get()).getNextStartedActivity().getAction());
        again.pause().resume();
        // After the refusal, pausing and resuming starts nothing, so no second request is made.
        assertNull(Shadows.shadowOf(again.get()).getNextStartedActivity());
    }
}
