/*
 * Drives the troubleshooting guide through its options. The choose helper lays out the option
 * list, clicks the option whose text matches, and then runs the host so the guide can move to its
 * next page. One test enters the guide from the settings with an older meter: it calibrates, asks
 * for a report and uploads it. The other opens the guide directly while the server refuses, and
 * shows that retry comes back to the same page until the user aborts.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.json.UploadDir;
import com.zalletro.sensitivusgauge.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The troubleshooting guide: from the settings to a trouble report, or to the retry page when the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class TroubleShootingTest {

    /** Taps the guide's option with this label. */
    static void choose(TroubleShootingActivity guide, int label) {
        RecyclerView options = guide.findViewById(R.id.stimulusList);
        // A RecyclerView gets children only after it is measured and laid out; the 1000 by 2000
        // frame decides which options exist as views to search.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 2000);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (AppRun.string(label).equals(((TextView) option.findViewById(R.id.stimulus_text)).getText().toString())) {
                option.performClick();
                // The short run lets the guide act on the choice before the caller checks the next
                // page.
                Host.run(500);
                return;
            }
        }
        // The message includes the guide's current text, so a failure shows which page had no such
        // option.
        throw new AssertionError("No option " + AppRun.string(label) + " on " + AppRun.text(guide, R.id.message));
    }

    @Test
    public void anOlderMeterIsCalibratedAndTheReportQueued() {
        // A meter without the subscription client code takes the calibration branch.
        AppRun run = AppRun.connected(meter -> meter.clientCode = 3);
        run.tapDrawer(4);
        SettingsActivity settings = run.open(SettingsActivity.class);
        AppRun.tapPreference(settings, "pref_troubleshooting");
        // The guide needs an account; the settings show a sign-in prompt first, and the guide
        // opens only after sign-in.
        assertEquals(AppRun.string(R.string.sign_in_to_trouble_shoot), AppRun.dialogText());
        run.signInFromThePrompt(settings);
        TroubleShootingActivity guide = AppRun.next(settings, TroubleShootingActivity.class);
        Host.run(500);

        run.waitFor(() -> AppRun.string(R.string.troubleguide_please_unclick).equals(AppRun.text(guide, R.id.message)));
        choose(guide, R.string.next);
        run.waitFor(() -> AppRun.string(R.string.troubleguide_found_nothing_please_upload).equals(AppRun.text(guide, R.id.message)));
        // By the time the upload question appears, the guide has zero-calibrated the meter to 23.
        assertEquals(23, run.meter.zeroValue);
        choose(guide, R.string.troubleguide_yes_please_upload);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.commentText).getVisibility());
        ((TextView) guide.findViewById(R.id.commentText)).setText("Power reads zero");
        choose(guide, R.string.troubleguide_submit_to_support);
        run.waitFor(() -> AppRun.string(R.string.troubleguide_report_uploaded).equals(AppRun.text(guide, R.id.message)));
        // The report counts as delivered only when the queue is empty and the comment text can be
        // read back from the upload database.
        run.waitFor(() -> UploadDir.countPending() == 0 && AppRun.couchdb("/upload/_all_docs?include_docs=true").contains("Power reads zero"));
        choose(guide, R.string.troubleguide_close_guide);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aRefusedServerEndsAtTheRetryPage() {
        AppRun run = AppRun.connected();
        // The guide is built directly, without the settings or sign-in, so its first contact with
        // the server is refused.
        TroubleShootingActivity guide = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        run.waitFor(() -> AppRun.string(R.string.troubleguide_cant_connect_to_server).equals(AppRun.text(guide, R.id.message)));
        choose(guide, R.string.retry);
        // A retry against the same refusing server lands again on the cannot-connect page.
        run.waitFor(() -> AppRun.string(R.string.troubleguide_cant_connect_to_server).equals(AppRun.text(guide, R.id.message)));
        choose(guide, R.string.abort);
        assertTrue(guide.isFinishing());
    }
}
