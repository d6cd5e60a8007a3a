/*
 * Builds .sev images and publishes them as documents with the image attached on the firmware2
 * database, then drives the app through AppRun. The tests follow a release from the server into
 * LocalDatabase and the firmware directory, to the dot on drawer item 3, through the sign-in
 * prompt and the version list, to FirmwareUpdateActivity installing it on the simulated meter.
 * stored() is the query for hardware 71, revision 2, client code 5 on channel Zwatt that tells
 * what the phone now holds.
 */
package com.zalletro.sensitivusgauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import com.zalletro.sensitivusgauge.UI.FirmwareUpdateActivity;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.standin.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;
import java.util.zip.CRC32;

/** Releases published on the firmware database reach the phone, and one of them the meter. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /** A .sev file: an application image 1.minor for hardware type 71, revisions 1 to 3, client code 5. */
    public static byte[] sev(int minor) {
        // Each byte depends on its index and the minor, so every minor gives different content and
        // a different CRC: for minor 41, byte 0 is 41 and byte 1 is 72.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 + minor);
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        // A 64-byte header is followed by the image; the ints are little-endian and written at
        // absolute offsets, which leaves the buffer position at 0 until the image is put.
        ByteBuffer b = ByteBuffer.allocate(64 + image.length).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 4 holds 64, the offset where the image is put below.
        b.putInt(0, 0x368630A3).putInt(4, 64);
        b.put(8, (byte) 71).put(9, (byte) 1).put(10, (byte) 3);
        b.put(40, (byte) 5);
        b.put(48, (byte) 1).put(49, (byte) 0).put(50, (byte) 5).put(51, (byte) 1).put(52, (byte) minor);
        // Offset 56 holds the image length, 300, and offset 60 the CRC32; the int cast keeps its
        // low 32 bits.
        b.putInt(56, image.length).putInt(60, (int) crc.getValue());
        b.position(64);
        b.put(image);
        return b.array();
    }

    /** Publishes a release as the maker would: its document with the image attached. */
    public static String publish(String id, String revision, int minor, String channel) throws Exception {
        return publish(id, revision, minor, channel, false);
    }

    static String publish(String id, String revision, int minor, String channel, boolean beta) throws Exception {
        // The fields are read by the sync: the test later finds NewsFlash as the stored release's
        // label and uses Beta to keep the drawer dot off.
        JSONObject doc = new JSONObject().put("_id", id).put("Version", "1." + minor).put("NewsFlash", "Faster zero")
                .put("Channels", new org.json.JSONArray().put(channel)).put("Beta", beta);
        // Without a revision the PUT creates the document; with the current one it replaces it,
        // which CouchDB refuses when the revision is stale.
        if (revision != null) {
            doc.put("_rev", revision);
        }
        // The image goes inline as base64 with NO_WRAP, so the JSON string carries no line breaks.
        doc.put("_attachments", new JSONObject().put("firmware.sev", new JSONObject()
                .put("content_type", "application/octet-stream").put("data", Base64.encodeToString(sev(minor), Base64.NO_WRAP))));
        // The new revision from the reply is what a later publish of the same id must send.
        return new JSONObject(AppRun.couchdb("PUT", "/firmware2/" + id, doc.toString())).getString("rev");
    }

    /** Taps the release 1.minor in the dashboard's list of versions. */
    static void chooseVersion(AppRun run, int minor) {
        // The versions list lives in the AlertDialog of the fragment tagged
        // SelectFirmwareUpdateFragment; its rows are UpdateInfo items, matched here by minor.
        ListView versions = ((AlertDialog) ((android.app.DialogFragment) run.dashboard.getFragmentManager()
                .findFragmentByTag("SelectFirmwareUpdateFragment")).getDialog()).getListView();
        for (int row = 0; row < versions.getAdapter().getCount(); row++) {
            if (((UpdateInfo) versions.getAdapter().getItem(row)).getFirmwareMinor() == minor) {
                versions.performItemClick(versions.getAdapter().getView(row, null, versions), row, row);
                return;
            }
        }
        throw new AssertionError("1." + minor + " is not offered");
    }

    static UpdateInfo[] stored() {
        return LocalDatabase.findCompatibleUpdates(71, 2, 5, (byte) 1, "Zwatt");
    }

    @Test
    public void syncsReleasesKeepsThemWhenRefusedAndDropsWithdrawnOnes() throws Exception {
        String id = UUID.randomUUID().toString();
        String revision = publish(id, null, 41, "Zwatt");
        // The receiver is registered before the app starts, so the download broadcast cannot come
        // before it listens.
        Broadcasts broadcasts = Broadcasts.of("com.zalletro.firmware.downloaded");
        AppRun run = AppRun.connected();
        run.waitFor(() -> stored().length == 1);
        assertEquals(1, stored()[0].getFirmwareMajor());
        assertEquals(41, stored()[0].getFirmwareMinor());
        assertEquals("Faster zero", stored()[0].getLabel());
        File image = new File(LocalDatabase.firmwareDirectory, id + ".sev");
        // 364 is the 64-byte header plus the 300 image bytes: the whole .sev was saved.
        assertEquals(364, image.length());
        run.waitFor(() -> run.drawerDot(3));
        // The download of a release that is not a beta is broadcast with the notify extra set.
        assertTrue(broadcasts.last("com.zalletro.firmware.downloaded").getBooleanExtra("com.zalletro.firmware.notify", false));

        // Withdrawn, while the server refuses the release view: the phone keeps what it has.
        String view = AppRun.couchdb("/firmware2/_design/updates");
        // Deleting the design document makes the server refuse the release view, and the republish
        // moves release 41 from Zwatt to Retired.
        AppRun.couchdb("DELETE", "/firmware2/_design/updates?rev=" + new JSONObject(view).getString("_rev"), null);
        publish(id, revision, 41, "Retired");
        // Resetting the timer lets the next sync run at once instead of after its wait.
        NetworkManager.getInstance().resetDownloadTimer();
        Host.run(1000);
        // The failed sync removed nothing: the release and its file are still there.
        assertEquals(1, stored().length);
        assertTrue(image.exists());

        // The view is back; the retry five minutes later drops the withdrawn release.
        JSONObject restored = new JSONObject(view);
        // The design document was deleted, so it is put back as a new document without its old
        // revision.
        restored.remove("_rev");
        AppRun.couchdb("PUT", "/firmware2/_design/updates", restored.toString());
        // Moving the main looper's clock on five minutes fires the retry that the failed sync left
        // scheduled.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.run(1000);
        assertEquals(0, stored().length);
        assertFalse(image.exists());

        // A newer beta release is stored, but the firmware item gets no dot for it.
        publish(UUID.randomUUID().toString(), null, 43, "Zwatt", true);
        NetworkManager.getInstance().resetDownloadTimer();
        run.waitFor(() -> stored().length == 1);
        // The dashboard is resumed so the drawer is read again after the beta release is stored.
        run.resume();
        assertFalse(run.drawerDot(3));
    }

    @Test
    public void updatesTheMeterFromTheDrawer() throws Exception {
        publish(UUID.randomUUID().toString(), null, 42, "Zwatt");
        AppRun run = AppRun.connected();
        run.waitFor(() -> run.drawerDot(3));

        // Tapping the firmware item while signed out shows the sign-in prompt instead of the
        // versions list.
        run.tapDrawer(3);
        assertEquals(AppRun.string(R.string.sign_in_to_update_firmware), AppRun.dialogText());
        run.signInFromThePrompt(run.dashboard);
        Host.run(300);

        // The list comes back after the app was killed behind it, its arguments read from a parcel.
        android.app.DialogFragment shown = (android.app.DialogFragment) run.dashboard.getFragmentManager()
                .findFragmentByTag("SelectFirmwareUpdateFragment");
        // The arguments go through a parcel and are read back with UpdateInfo's class loader, as
        // after a restore; the shown fragment is dismissed first so the restored one is alone
        // under the tag.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        shown.getArguments().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SelectFirmwareUpdateFragment restored = new SelectFirmwareUpdateFragment();
        restored.setArguments(parcel.readBundle(UpdateInfo.class.getClassLoader()));
        shown.dismiss();
        restored.show(run.dashboard.getFragmentManager(), "SelectFirmwareUpdateFragment");
        Host.run(100);

        chooseVersion(run, 42);
        FirmwareUpdateActivity update = run.open(FirmwareUpdateActivity.class);
        Host.run(300);

        // Upright on the ground: the screen asks to raise the bike; raised, the update runs.
        run.meter.sendSensorInput();
        Host.run(100);
        assertEquals(AppRun.string(R.string.raise_bike), AppRun.text(update, R.id.mediumStatusTextView));
        run.meter.accelZ = 40;
        run.meter.sendSensorInput();
        Host.run(100);
        assertEquals(AppRun.string(R.string.installing_firmware), AppRun.text(update, R.id.smallStatusTextView));
        run.waitFor(() -> AppRun.string(R.string.completed).equals(AppRun.text(update, R.id.smallStatusTextView)));
        assertEquals(42, run.meter.applicationMinor);
        // After the install the meter leaves its bootloader and the service is connected to it
        // again.
        run.waitFor(() -> BLEService.getInstance().isConnected() && !run.meter.bootloader);
    }

    @Test
    public void aMeterInItsBootloaderIsOfferedFirmware() throws Exception {
        publish(UUID.randomUUID().toString(), null, 44, "Zwatt");
        // The bootloader flag is set through connected's setup, before the app starts and
        // connects.
        AppRun run = AppRun.connected(meter -> meter.bootloader = true);
        run.waitFor(() -> FirmwareTest.stored().length > 0);
        // The resume lets the dashboard check again once releases are stored, which brings up the
        // question to program firmware.
        run.resume();
        assertEquals(AppRun.string(R.string.ask_program_firmware), AppRun.dialogText());
        // Accepting the question leads to the sign-in prompt, which signInFromThePrompt then
        // answers.
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        run.signInFromThePrompt(run.dashboard);
        Host.run(300);

        chooseVersion(run, 44);
        FirmwareUpdateActivity update = run.open(FirmwareUpdateActivity.class);
        run.waitFor(() -> AppRun.string(R.string.completed).equals(AppRun.text(update, R.id.smallStatusTextView)));
        assertEquals(44, run.meter.applicationMinor);
        assertFalse(run.meter.bootloader);
    }
}
