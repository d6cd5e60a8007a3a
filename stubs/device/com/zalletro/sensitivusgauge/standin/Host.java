// Stand-in for what Android does around the app and Robolectric leaves to the test: it hands each
// started service to the real service (bound once, so a started service outlives its clients, as
// on a device), plays the radio for the meters in range (discovery broadcasts), and lets time
// pass on the main looper while the app's own threads work. Compiled with the tests and the start.
package com.zalletro.sensitivusgauge.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.zalletro.sensitivusgauge.btsmart.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {
    private static final List<SimulatedPowerMeter> inRange = new ArrayList<>();
    private static long discoveryBegan;
    private static boolean devicesReported;
    private static ServiceConnection bleServiceKeeper;
    private static int startId;
    private static volatile Throwable uncaught;

    private Host() {
    }

    /** A phone with Bluetooth and location on and the app's permissions granted. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // ACRA's handler would end the process on an uncaught exception; here it fails the run.
        uncaught = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught = e);
        inRange.clear();
        discoveryBegan = 0;
        bleServiceKeeper = null;
    }

    public static SimulatedPowerMeter switchOn(String address, String name) {
        SimulatedPowerMeter meter = new SimulatedPowerMeter(address, name);
        inRange.add(meter);
        return meter;
    }

    /** One slice of time: the main looper runs 50 ms, started services and the radio are served. */
    public static void step() {
        if (uncaught != null) {
            throw new AssertionError("Uncaught exception in the app", uncaught);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(intent);
        }
        radio();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Steps until the condition holds; false when it did not within the time given. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        try {
            Class<?> type = Class.forName(component.getClassName());
            if (type == BLEService.class) {
                if (bleServiceKeeper == null) {
                    bleServiceKeeper = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    };
                    app.bindService(new Intent(app, BLEService.class), bleServiceKeeper, Context.BIND_AUTO_CREATE);
                }
                BLEService.getInstance().onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> serviceType = (Class<? extends IntentService>) type;
                Robolectric.buildIntentService(serviceType, intent).create().handleIntent().destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A discovery pass takes half a second: it finds every meter in range that is awake. */
    private static void radio() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        long now = System.currentTimeMillis();
        if (adapter.isDiscovering()) {
            if (discoveryBegan == 0) {
                discoveryBegan = now;
                devicesReported = false;
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            } else if (!devicesReported && now - discoveryBegan > 200) {
                devicesReported = true;
                for (SimulatedPowerMeter meter : inRange) {
                    if (!meter.asleep) {
                        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                                .putExtra(BluetoothDevice.EXTRA_DEVICE, meter.device())
                                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
                    }
                }
            } else if (now - discoveryBegan > 500) {
                adapter.cancelDiscovery();
            }
        }
        if (!adapter.isDiscovering() && discoveryBegan != 0) {
            discoveryBegan = 0;
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }
}
