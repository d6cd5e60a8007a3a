/*
 * Records a short ride on the dashboard after the consent dialog, feeding three seconds of power
 * and raw stream samples. It then saves the ride with two tag buttons and a comment holding a tab.
 * The saved ride, its statistics and its upload are checked, including the upload's comment, its
 * tags and the chunk types in its raw log attachment. The dashboard's hint then leads to the ride
 * history, whose row shows the uploaded state and opens its statistics on a tap. A second test
 * binds one row holder to two rides in turn to check that a reconnect count is cleared on
 * rebinding.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.Ride;
import com.zalletro.sensitivusgauge.json.UploadDir;
import com.zalletro.sensitivusgauge.standin.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Record a ride, save it with tags and a comment, find it in the history, see it uploaded. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /** The chunk types of a raw log, in order. */
    private static List<Integer> chunkTypes(byte[] log) {
        List<Integer> types = new ArrayList<>();
        ByteBuffer b = ByteBuffer.wrap(log).order(ByteOrder.LITTLE_ENDIAN);
        // Each chunk starts with a 6-byte little-endian header: a skipped short, the type and a
        // 16-bit length. The reader then skips the payload and 4 more bytes, so a chunk of length
        // 10 takes 6 + 10 + 4 = 20 bytes. Reading stops once fewer than 6 bytes remain; a last
        // chunk shorter than its length makes position throw.
        while (b.remaining() >= 6) {
            b.getShort();
            types.add((int) b.getShort());
            // The mask reads the length as unsigned, so 0xFFFF gives 65535 rather than -1.
            int length = b.getShort() & 0xFFFF;
            b.position(b.position() + length + 4);
        }
        return types;
    }

    @Test
    public void recordsSavesListsAndUploadsARide() throws Exception {
        AppRun run = AppRun.connected();
        ToggleButton record = run.dashboard.findViewById(R.id.recordToggleButton);
        record.performClick();
        assertEquals(AppRun.string(R.string.record_and_upload_consent), AppRun.dialogText());
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Consent turns on the raw_logging preference, and stopping the recording turns it off
        // again.
        assertTrue(AppRun.prefs().getBoolean("raw_logging", false));
        assertEquals(View.VISIBLE, run.dashboard.findViewById(R.id.blinkingRecordingImageView).getVisibility());

        for (int second = 0; second < 3; second++) {
            // Power rises 200, 220, 240, while the crank count rises by one and the fourth
            // argument by 1024 each second. These give the saved maximum of 240 and average of
            // (200 + 220 + 240) / 3 = 220.
            run.meter.sendPower(200 + 20 * second, 50, 10 + second, 1024 * (second + 1));
            run.meter.sendRawStreams(128);
            Host.run(1000);
        }
        // The shown time may be 2 to 4 seconds, since the recording's start and stop need not line
        // up with the three fed seconds.
        assertTrue(AppRun.text(run.dashboard, R.id.recordTimeTextView).trim().matches("0:00:0[2-4]"));
        record.performClick();
        assertFalse(AppRun.prefs().getBoolean("raw_logging", true));

        SaveRideActivity save = AppRun.next(run.dashboard, SaveRideActivity.class);
        // The ride is short enough to show the short-ride message, and the ftp20 button is
        // disabled.
        assertEquals(View.VISIBLE, save.findViewById(R.id.shortRideMessage).getVisibility());
        assertFalse(save.findViewById(R.id.ftp20Button).isEnabled());
        save.findViewById(R.id.outdoorButton).performClick();
        save.findViewById(R.id.requestSupportButton).performClick();
        ((EditText) save.findViewById(R.id.commentEditor)).setText("windy\tday");
        save.findViewById(R.id.saveRideButton).performClick();
        assertTrue(save.isFinishing());

        Ride[] rides = LocalDatabase.getRides();
        assertEquals(1, rides.length);
        assertEquals("windy\tday", rides[0].getComment());
        // The outdoor and support buttons together give tags 0x42, which the upload carries in
        // decimal as "66".
        assertEquals(0x42, rides[0].getTags());
        assertTrue(rides[0].getDuration() >= 2 && rides[0].getDuration() <= 4);
        assertEquals(240, rides[0].getMaxPower());
        assertEquals(220, rides[0].getAveragePower());

        // The upload document reaches the CouchDB; the queue empties.
        run.waitFor(() -> UploadDir.countPending() == 0 && !UploadDir.hasDocument(rides[0].getLocalUploadId()));
        // Among the uploaded documents, the one with uploadType "Raw data" is the ride; its
        // attachment raw.szd holds the log.
        JSONArray docs = new JSONObject(AppRun.couchdb("/upload/_all_docs?include_docs=true")).getJSONArray("rows");
        JSONObject ride = null;
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i).getJSONObject("doc");
            if ("Raw data".equals(doc.optString("uploadType"))) {
                ride = doc;
            }
        }
        assertEquals("windy\tday", ride.getString("comments"));
        assertEquals("66", ride.getString("tags"));
        // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, so the attachment
        // text turns back into its raw bytes.
        byte[] log = AppRun.couchdb("/upload/" + ride.getString("_id") + "/raw.szd").getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> types = chunkTypes(log);
        // The log opens with chunk types 18, 20 and 21 in that order, and holds 19 and 25 after
        // them.
        assertEquals(List.of(18, 20, 21), types.subList(0, 3));
        assertTrue(types.contains(19));
        assertTrue(types.contains(25));
        // The buffered raw packets are written once, however often the log is closed.
        assertEquals(1, java.util.Collections.frequency(types, 27));

        // The hint appears on the dashboard, opens the history and goes.
        View hint = run.dashboard.findViewById(R.id.rideListHint);
        run.resume();
        // Lets the dashboard's hint appear after the resume.
        Host.run(700);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertTrue(AppRun.prefs().getBoolean("pref_hint_ride_list", false));
        RideListActivity list = AppRun.next(run.dashboard, RideListActivity.class);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        View row = recycler.getChildAt(0);
        // Drawable level 1 on the uploaded icon marks the ride as uploaded.
        assertEquals(1, ((ImageView) row.findViewById(R.id.uploadedIcon)).getDrawable().getLevel());
        assertEquals(View.GONE, row.findViewById(R.id.stats_group).getVisibility());
        // A tap on the row expands its statistics; the list is laid out again so that the rebound
        // row is read.
        row.performClick();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        assertEquals(View.VISIBLE, recycler.getChildAt(0).findViewById(R.id.stats_group).getVisibility());
        run.resume();
        // Once the hint has been tapped, its preference keeps it hidden on the next resume.
        assertEquals(View.INVISIBLE, run.dashboard.findViewById(R.id.rideListHint).getVisibility());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aRecycledRowShowsOnlyItsOwnReconnects() {
        Ride reconnected = new Ride();
        reconnected.setDate(new java.util.Date());
        reconnected.setConnects(3);
        Ride steady = new Ride();
        steady.setDate(new java.util.Date());
        steady.setConnects(1);
        // Raw types let the adapter be driven through createViewHolder and bindViewHolder without
        // naming its holder type; no listener is passed.
        RecyclerView.Adapter adapter = new com.zalletro.sensitivusgauge.UI.adapters.RideAdapter(List.of(reconnected, steady), null);
        RecyclerView.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(org.robolectric.RuntimeEnvironment.getApplication()), 0);
        android.widget.TextView reconnects = row.itemView.findViewById(R.id.ftp_20_reconnects);
        // Binding one holder first to the ride with 3 connects and then to the ride with 1 checks
        // that the second binding clears the text and hides the view, not keeping the first ride's
        // count.
        adapter.bindViewHolder(row, 0);
        assertFalse(reconnects.getText().toString().isEmpty());
        adapter.bindViewHolder(row, 1);
        assertEquals("", reconnects.getText().toString());
        assertEquals(View.GONE, reconnects.getVisibility());
    }
}
