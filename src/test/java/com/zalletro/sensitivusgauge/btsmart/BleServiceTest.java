/*
 * Checks that the BLE service answers each command intent with its broadcast, against the
 * simulated meter. The test registers for every expected action before it binds the service. It
 * connects, then runs each command in turn and waits with await for the matching broadcast. It
 * then checks the extras and the simulated meter's state. Work queued before the connection runs
 * on connect: an anomaly record becomes an upload, and a stored memory-read request is answered.
 * The final step switches the meter off and shows that a specialization sent while disconnected
 * produces no new broadcast.
 */
package com.zalletro.sensitivusgauge.btsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.Broadcasts;
import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.json.UploadDir;
import com.zalletro.sensitivusgauge.license.model.Request;
import com.zalletro.sensitivusgauge.standin.Host;
import com.zalletro.sensitivusgauge.standin.SimulatedPowerMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

/** The BLE service's own jobs, from their intents to their broadcasts, with the simulated meter. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * Every broadcast the test waits for must be in this list, because Broadcasts only records the
     * actions it was created with.
     */
    private static final String[] ACTIONS = {"com.zalletro.action.connect.connected", "com.zalletro.action.battery",
            "com.zalletro.update.infochanged", "com.zalletro.factorysetttings.got", "com.zalletro.factorysetttings.setcompleted",
            "com.zalletro.usersettings.changed", "com.zalletro.adc_measured", "com.zalletro.tesbed.get", "com.zalletro.tesbed.read",
            "com.zalletro.compensation.torque.set.completed", "com.zalletro.specialized", "com.zalletro.subscripotionstatus.changed",
            "com.zalletro.subscription.renewed", "com.zalletro.memory_read.completed", "com.zalletro.calibrate.begin",
            "com.zalletro.calibrate.end", "com.zalletro.action.sensors"};

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    private Intent command(String action) {
        return new Intent(app, BLEService.class).setAction(action);
    }

    /**
     * Runs the host until the action has been seen or the limit passes, with the action name as
     * the failure message. It returns the latest intent for that action, so a repeated action
     * gives back the newest one.
     */
    private Intent await(String action) {
        assertTrue(action, Host.runUntil(() -> broadcasts.last(action) != null, 20000));
        return broadcasts.last(action);
    }

    @Test
    public void commandIntentsEndInTheirBroadcasts() {
        Host.setUp();
        SimulatedPowerMeter meter = Host.switchOn(AppRun.ADDRESS, AppRun.NAME);
        // One 16-byte anomaly record sits in the meter before connecting; it is drained into an
        // upload once connected.
        meter.anomalies.add(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        UUID requestId = UUID.randomUUID();
        Request read = new Request();
        read.setRequestType("Read Memory");
        read.setRequestId(requestId);
        // The request body is Base64-encoded JSON naming address 256 and length 60, so the answer
        // must equal meter memory from 256 up to, but not including, 316.
        read.setRequest(Base64.encodeToString(("{\"baseAddress\":256,\"length\":60,\"address\":\"" + AppRun.ADDRESS + "\"}").getBytes(), 0));
        // The request is stored before connecting, so the service finds and answers it as part of
        // the connection.
        LocalDatabase.replaceSpecialRequests(new Request[] {read});
        broadcasts = Broadcasts.of(ACTIONS);

        // Binding with automatic creation, using an empty connection, is what starts the service;
        // the callbacks are not needed.
        app.bindService(new Intent(app, BLEService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // A single host step lets the new service finish starting before it is asked to connect.
        Host.step();
        BLEService.requestConnect(app, AppRun.ADDRESS, AppRun.NAME);
        Intent connected = await("com.zalletro.action.connect.connected");
        assertEquals(AppRun.ADDRESS, connected.getStringExtra("BTLE_ADDRESS"));
        assertEquals(AppRun.NAME, connected.getStringExtra("BTLE_NAME"));
        // The simulated meter reports a battery of 87 percent.
        assertEquals(87, await("com.zalletro.action.battery").getIntExtra("com.zalletro.extra.battery_percent", 0));

        // On connect: the anomaly records are drained into an upload, the memory read is answered.
        Intent memory = await("com.zalletro.memory_read.completed");
        assertEquals(requestId.toString(), memory.getStringExtra("com.zalletro.memory_read.request_id"));
        assertArrayEquals(Arrays.copyOfRange(meter.memory, 256, 316), memory.getByteArrayExtra("com.zalletro.memory_read.data"));
        // Both conditions must hold together: the meter's anomaly list is empty and exactly one
        // upload is waiting.
        assertTrue(Host.runUntil(() -> meter.anomalies.isEmpty() && UploadDir.countPending() == 1, 10000));

        BLEService.requestVersions(app);
        DeviceVersionInformation versions = await("com.zalletro.update.infochanged").getParcelableExtra("versioninformation");
        assertEquals(71, versions.hardwareType);
        assertEquals("1.40", versions.applicationVersion.toString());

        BLEService.requestZeroCalibrate(app);
        assertNotNull(await("com.zalletro.calibrate.begin"));
        assertTrue(await("com.zalletro.calibrate.end").getBooleanExtra("zerosuccess", false));

        BLEService.requestFactorySettings(app);
        FactorySettings factory = await("com.zalletro.factorysetttings.got").getParcelableExtra("factorysettings");
        // The factory settings map onto the meter's calibration array: A1 is index 0 and
        // vbatFactor is index 10, as the checks after the write show.
        assertEquals(1000, factory.A1);
        assertEquals(-3, factory.temperatureOffset);
        factory.A1 = 1234;
        factory.vbatFactor = 500;
        BLEService.requestSetFactorySettings(app, factory);
        await("com.zalletro.factorysetttings.setcompleted");
        assertEquals(1234, meter.calibration[0]);
        assertEquals(500, meter.calibration[10]);

        // The meter stores the trim in tenths, so -25 should come back as an offset of -2.5.
        meter.offsetTenths = -25;
        app.startService(command("com.zalletro.usersettings.get"));
        DeviceUserSettings user = await("com.zalletro.usersettings.changed").getParcelableExtra("com.zalletro.extra.usersettings");
        assertEquals(-2.5f, user.offset, 0.001);
        // A copy is edited and sent, so the received settings object is left as it was.
        DeviceUserSettings trimmed = user.clone();
        trimmed.offset = 3;
        app.startService(command("com.zalletro.usersettings.set").putExtra("com.zalletro.extra.usersettings", trimmed));
        // The first changed broadcast is already recorded, so await would return it at once; this
        // waits for a later one carrying offset 3.
        assertTrue(Host.runUntil(() -> ((DeviceUserSettings) broadcasts.last("com.zalletro.usersettings.changed")
                .getParcelableExtra("com.zalletro.extra.usersettings")).offset == 3f, 10000));
        // An offset of 3 is written to the meter as 30 tenths.
        assertEquals(30, meter.offsetTenths);

        app.startService(command("com.zalletro.measure_adc"));
        assertArrayEquals(new int[] {2010, 2020, 2030, 2040}, await("com.zalletro.adc_measured").getIntArrayExtra("com.zalletro.extra.adc_values"));

        short[] params = {1, 2, 3, 4, 5, 6, 7, 8};
        app.startService(command("com.zalletro.tesbed.set").putExtra("com.zalletro.extra.compensation_table", params));
        // Setting the test-bed parameters answers with a tesbed.get broadcast before the explicit
        // read is made.
        await("com.zalletro.tesbed.get");
        app.startService(command("com.zalletro.tesbed.get"));
        assertArrayEquals(params, await("com.zalletro.tesbed.read").getShortArrayExtra("com.zalletro.extra.compensation_table"));

        // The torque table holds 32 entries; only the last is set, and it must reach the meter
        // unchanged at index 31.
        int[] table = new int[32];
        table[31] = -7;
        app.startService(command("com.zalletro.compensation.torque.set").putExtra("com.zalletro.extra.compensation_table", table));
        assertTrue(await("com.zalletro.compensation.torque.set.completed").hasExtra("success"));
        assertEquals(-7, meter.compensation[31]);

        // Category -2 and minimum firmware 1.30 are sent as bytes and checked on the meter's
        // fields after the reply.
        app.startService(command("com.zalletro.specialize").putExtra("com.zalletro.extra.subscription_category", (byte) -2)
                .putExtra("com.zalletro.extra.minfirmware.major", (byte) 1).putExtra("com.zalletro.extra.minfirmware.minor", (byte) 30));
        await("com.zalletro.specialized");
        assertEquals(-2, meter.subscriptionCategory);
        assertEquals(30, meter.firmwareMinimumMinor);

        BLEService.requestSubscriptionStatus(app);
        Intent status = await("com.zalletro.subscripotionstatus.changed");
        // The defaults are chosen opposite to the expected values, true and -1, so a missing extra
        // fails the check.
        assertFalse(status.getBooleanExtra("com.zalletro.extra.valid_license", true));
        assertEquals(0, status.getIntExtra("com.zalletro.extra.remaining_trips", -1));

        // The device holds the trip licence: renewing without its key ends refused.
        BLEService.requestRenew(app, 15);
        await("com.zalletro.subscription.renewed");
        // The refused renewal leaves the connection status with no valid trip licence and zero
        // trips.
        assertFalse(BLEService.getConnectionStatus().hasValidTripLicence);
        assertEquals(0, BLEService.getConnectionStatus().remainingTrips);

        // A specialization that cannot reach the meter is not reported as done.
        Intent specialized = broadcasts.last("com.zalletro.specialized");
        meter.switchOff();
        assertTrue(Host.runUntil(() -> !BLEService.getInstance().isConnected(), 10000));
        app.startService(command("com.zalletro.specialize").putExtra("com.zalletro.extra.subscription_category", (byte) 3));
        Host.run(500);
        // With the meter gone, the latest specialized broadcast must still be the same intent
        // object as before the attempt.
        org.junit.Assert.assertSame(specialized, broadcasts.last("com.zalletro.specialized"));
    }
}
