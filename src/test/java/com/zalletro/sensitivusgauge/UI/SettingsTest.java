/*
 * Checks the app-side options on the settings screen for a fresh install with no meter. Recording
 * raw data needs sign-in; the other options are firmware checks, the upload queue, deleting local
 * logs, resetting hints, and the privacy and troubleshooting links. The shows helper waits for
 * each confirming snackbar to appear and then to clear. That way, a later check never matches an
 * older message that is still on screen.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The settings screen's own options: recording behind sign-in, downloads, uploads, hints, links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The snackbar with this text comes, and goes before the next one. */
    static void shows(AppRun run, Activity activity, int resId) {
        // Waiting first for the text and then for an empty snackbar list means the next call
        // cannot be satisfied by this same snackbar.
        run.waitFor(() -> AppRun.snackbars(activity).contains(AppRun.string(resId)));
        run.waitFor(() -> AppRun.snackbars(activity).isEmpty());
    }

    @Test
    public void recordingAsksToSignInAndTheOptionsDoTheirWork() {
        AppRun run = AppRun.fresh();
        run.tapDrawer(4);
        SettingsActivity settings = run.open(SettingsActivity.class);

        // Recording needs an account: the prompt signs in, and the box is ticked on return.
        CheckBoxPreference recording = (CheckBoxPreference) AppRun.preference(settings, "raw_logging");
        // While signed out, the tap leaves the box unticked and opens a sign-in prompt in its
        // place.
        AppRun.tapPreference(settings, "raw_logging");
        assertFalse(recording.isChecked());
        assertEquals(AppRun.string(R.string.sign_in_to_log_raw_data), AppRun.dialogText());
        run.signInFromThePrompt(settings);
        // After sign-in returns, the box is ticked and the stored preference is true, with no
        // second tap.
        assertTrue(recording.isChecked());
        assertTrue(AppRun.prefs().getBoolean("raw_logging", false));
        assertEquals(settings.getString(R.string.signed_in_as, "rider@example.com"),
                AppRun.preference(settings, "pref_account").getSummary().toString());

        // Firmware downloads: the summary follows the switch, "check now" starts a download.
        assertTrue(AppRun.preference(settings, "pref_check_updates_now").isEnabled());
        AppRun.tapPreference(settings, "pref_check_updates_now");
        shows(run, settings, R.string.no_new_firmware);
        // Tapping the switch turns startup downloads off; the summary changes to match and "check
        // now" becomes disabled.
        AppRun.tapPreference(settings, "pref_download_updates");
        assertEquals(AppRun.string(R.string.dont_download_new_firmware_updates_at_startup),
                AppRun.preference(settings, "pref_download_updates").getSummary().toString());
        assertFalse(AppRun.preference(settings, "pref_check_updates_now").isEnabled());

        // The queue is empty on a fresh install, so uploading now only reports that nothing is
        // pending.
        assertEquals("0 files waiting for upload", AppRun.preference(settings, "pref_upload_now").getSummary().toString());
        AppRun.tapPreference(settings, "pref_upload_now");
        shows(run, settings, R.string.no_uploads_pending);
        AppRun.tapPreference(settings, "pref_delete_log_files");
        // Deletion runs only after the positive button of the confirmation dialog.
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        shows(run, settings, R.string.deleted_local_log_files);

        // The ride-list hint flag is set to true so the test can see the show-hints tap set it
        // back to false.
        AppRun.prefs().edit().putBoolean("pref_hint_ride_list", true).commit();
        AppRun.tapPreference(settings, "pref_show_hints");
        assertFalse(AppRun.prefs().getBoolean("pref_hint_ride_list", true));

        AppRun.tapPreference(settings, "pref_privacy_policy");
        // The privacy link leaves the app as an ACTION_VIEW intent carrying the privacy URL
        // string.
        Intent privacy = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(AppRun.string(R.string.privacy_url), privacy.getDataString());

        // Signed in, the troubleshooting entry opens the guide in place of the settings.
        AppRun.tapPreference(settings, "pref_troubleshooting");
        assertEquals(TroubleShootingActivity.class.getName(),
                Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Opening the guide also finishes the settings screen.
        assertTrue(settings.isFinishing());
    }
}
