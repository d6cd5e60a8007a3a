/*
 * Builds .sev files from FirmwareTest.sev, patching single header bytes for revision range, client
 * code and major version, stores each through LocalDatabase.addUpdate, and compares the
 * major.minor list that findCompatibleUpdates returns. The meter queried is hardware 71, revision
 * 2, client code 5. Every release gets a random id, so stores in one test never collide unless the
 * same release is stored on purpose.
 */
package com.zalletro.sensitivusgauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zalletro.sensitivusgauge.data.Release;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Which stored releases the phone offers a meter: hardware, client code, channel, minimum version, order. */
@RunWith(RobolectricTestRunner.class)
public class CompatibleUpdatesTest {

    static Release release(String channel) {
        Release release = new Release();
        release.id = UUID.randomUUID().toString();
        release.revision = "1-a";
        release.channels = new String[] {channel};
        return release;
    }

    /** Stores an application image major.minor for hardware type 71, the revisions and client code given. */
    static void store(int client, int lowestRevision, int highestRevision, int major, int minor, String channel) throws Exception {
        // sev already sets the minor; offsets 9 and 10 take the revision range, 40 the client code
        // and 51 the major.
        byte[] sev = FirmwareTest.sev(minor);
        sev[9] = (byte) lowestRevision;
        sev[10] = (byte) highestRevision;
        sev[40] = (byte) client;
        sev[51] = (byte) major;
        LocalDatabase.addUpdate(sev, release(channel));
    }

    static List<String> versions(UpdateInfo[] updates) {
        List<String> versions = new ArrayList<>();
        for (UpdateInfo update : updates) {
            versions.add(update.getFirmwareMajor() + "." + update.getFirmwareMinor());
        }
        return versions;
    }

    @Test
    public void hardwareClientCodeAndChannelDecideNewestFirst() throws Exception {
        // Of these, 1.43 differs in client code and 1.44 in revision range (3 to 4 leaves out
        // revision 2), so neither is offered; 1.42 with client code 0xFF is offered alongside
        // 1.41.
        store(5, 1, 3, 1, 41, "Zwatt");
        store(0xFF, 1, 3, 1, 42, "Zwatt");
        store(6, 1, 3, 1, 43, "Zwatt");
        store(5, 3, 4, 1, 44, "Zwatt");
        store(5, 1, 3, 1, 45, "Debug");
        assertEquals(List.of("1.42", "1.41"), versions(LocalDatabase.findCompatibleUpdates(71, 2, 5, (byte) 1, "Zwatt")));
        // A null channel lifts the channel filter, so the Debug release 1.45 joins the list, still
        // newest first.
        assertEquals(List.of("1.45", "1.42", "1.41"), versions(LocalDatabase.findCompatibleUpdates(71, 2, 5, (byte) 1, null)));
        // Hardware type 52 matches none of the stored images.
        assertEquals(List.of(), versions(LocalDatabase.findCompatibleUpdates(52, 2, 5, (byte) 1, null)));
    }

    @Test
    public void theMetersMinimumVersionDropsOlderReleases() throws Exception {
        store(5, 1, 3, 1, 19, "Zwatt");
        store(5, 1, 3, 1, 20, "Zwatt");
        store(5, 1, 3, 2, 0, "Zwatt");
        // With 1.20 given as the meter's minimum, 1.19 is dropped and 1.20 itself is kept.
        assertEquals(List.of("2.0", "1.20"), versions(LocalDatabase.findCompatibleUpdates(71, 2, 5, (byte) 1, "Zwatt", (byte) 1, (byte) 20)));
        assertEquals(List.of("2.0"), versions(LocalDatabase.findCompatibleUpdates(71, 2, 5, (byte) 1, "Zwatt", (byte) 2, (byte) 0xFF)));
    }

    @Test
    public void aFileWithoutItsMagicNumberOrAnIdStoredTwiceIsRefused() throws Exception {
        byte[] notSev = FirmwareTest.sev(41);
        // Byte 0 starts the magic number that sev writes at offset 0, so zeroing it makes
        // UpdateInfo reject the file.
        notSev[0] = 0;
        assertThrows(Exception.class, () -> new UpdateInfo(notSev));
        Release release = release("Zwatt");
        LocalDatabase.addUpdate(FirmwareTest.sev(41), release);
        // The same release object means the same id, so the second store throws and only the first
        // remains.
        assertThrows(IllegalArgumentException.class, () -> LocalDatabase.addUpdate(FirmwareTest.sev(41), release));
        assertEquals(1, LocalDatabase.getUpdateIds().length);
    }
}
