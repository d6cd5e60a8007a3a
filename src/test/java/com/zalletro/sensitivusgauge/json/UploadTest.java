/*
 * Checks the upload queue against a local CouchDB whose upload database is deleted before each
 * test and recreated after it. A meter's anomaly record becomes a queued document while the
 * database is missing, and it is uploaded once the database exists and the timer is reset. While
 * an upload runs, further start calls keep the same worker thread. A discarded ride queues
 * nothing, and the backdoor drawer item 206 empties the queue.
 */
package com.zalletro.sensitivusgauge.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ToggleButton;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.Broadcasts;
import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.NetworkManager;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.SaveRideActivity;
import com.zalletro.sensitivusgauge.standin.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload queue: the meter's anomalies become a document; a refused upload waits; the queue can be emptied. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The 16 record bytes are expected to come back as upper-case hex pairs, with 0xA5 as "A5" and
     * the final 0 as "00".
     */
    static final byte[] ANOMALY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, (byte) 0xA5, 0};

    /** The CouchDB refuses uploads while it has no upload database. */
    @Before
    public void refuseUploads() {
        // With the database gone, every upload is refused until a test or the cleanup creates it
        // again.
        AppRun.couchdb("DELETE", "/upload", null);
    }

    @After
    public void takeUploads() {
        try {
            // The first test creates the database itself, so creating it again here fails; that
            // failure is caught and ignored.
            AppRun.couchdb("PUT", "/upload", null);
        } catch (AssertionError alreadyThere) {
            // the test made it again
        }
    }

    /** The anomaly document, when one was uploaded. */
    static JSONObject uploadedAnomalies() throws Exception {
        // Every document is read from the upload database, and the first one with uploadType
        // "anomalies" is returned, or null if there is none.
        JSONArray rows = new JSONObject(AppRun.couchdb("/upload/_all_docs?include_docs=true")).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject doc = rows.getJSONObject(i).getJSONObject("doc");
            if ("anomalies".equals(doc.optString("uploadType"))) {
                return doc;
            }
        }
        return null;
    }

    @Test
    public void anomaliesWaitWhileRefusedAndGoOnceTaken() throws Exception {
        Broadcasts broadcasts = Broadcasts.of("com.zalletro.upload.completed");
        AppRun run = AppRun.connected(meter -> meter.anomalies.add(ANOMALY));
        // The completed broadcast comes even though the upload was refused; the queue then still
        // holds the one document.
        run.waitFor(() -> broadcasts.last("com.zalletro.upload.completed") != null);
        assertEquals(1, UploadDir.countPending());
        assertTrue(run.meter.anomalies.isEmpty());

        AppRun.couchdb("PUT", "/upload", null);
        // Resetting the timer makes the retry happen now rather than at the next scheduled try.
        NetworkManager.getInstance().resetUploadTimer();
        run.waitFor(() -> UploadDir.countPending() == 0);
        JSONObject doc = uploadedAnomalies();
        assertEquals(AppRun.ADDRESS, doc.getString("hardwareAddress"));
        assertEquals("0102030405060708090A0B0C0D0EA500", doc.getJSONArray("anomalies").getString(0));

        // While an upload runs (held here at its end), every further start is refused.
        CouchDbUploader uploader = PowerMeterApp.getUploader();
        synchronized (uploader) {
            uploader.startUpload();
            Thread running = uploader.thread;
            uploader.startUpload();
            uploader.startUpload();
            // The second and third starts must leave the same thread in place, which shows they
            // were refused.
            org.junit.Assert.assertSame(running, uploader.thread);
        }
    }

    @Test
    public void aDiscardedRideQueuesNothingAndPendingUploadsCanBeDeleted() {
        AppRun run = AppRun.connected(meter -> meter.anomalies.add(ANOMALY));
        // The anomaly upload is refused in this test, so exactly one document is waiting before
        // the ride starts.
        run.waitFor(() -> UploadDir.countPending() == 1);

        ToggleButton record = run.dashboard.findViewById(R.id.recordToggleButton);
        record.performClick();
        // Starting a recording asks for confirmation first.
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        for (int second = 0; second < 3; second++) {
            // Three rounds of power and raw-stream data, each followed by one second of host time,
            // give the ride some content before it stops.
            run.meter.sendPower(180, 50, second, 1024 * second);
            run.meter.sendRawStreams(64);
            Host.run(1000);
        }
        record.performClick();
        SaveRideActivity save = AppRun.next(run.dashboard, SaveRideActivity.class);
        save.findViewById(R.id.discardButton).performClick();
        assertEquals(AppRun.string(R.string.save_ride_confirm_back), AppRun.dialogText());
        // In the discard confirmation, the negative button is the one that discards the ride and
        // closes the screen.
        AppRun.tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(save.isFinishing());
        Host.run(1000);
        // The discarded ride leaves no ride in the database and adds nothing to the queue, which
        // still holds only the anomaly document.
        assertEquals(0, LocalDatabase.getRides().length);
        assertEquals(1, UploadDir.countPending());

        PowerMeterApp.enableBackdoor();
        Host.run(100);
        // Resuming rebuilds the drawer so it includes the backdoor item 206, which deletes the
        // pending uploads.
        run.resume();
        run.tapDrawer(206);
        assertEquals(0, UploadDir.countPending());
    }
}
