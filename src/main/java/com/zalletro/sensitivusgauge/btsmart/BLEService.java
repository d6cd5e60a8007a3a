/*
 * Runs as an Android service that holds one BikeSensorProtocol connection and serializes device
 * commands. onStartCommand maps each intent action to a task object, enqueueCommand appends it to
 * commandQueue, and the worker thread started in onCreate takes the entries in order. Listener
 * objects built from this service receive task and connection events and reach back into its
 * package-private fields and broadcast helpers, which send results as local broadcasts. Static
 * request helpers build the intents that other components send, and static getters read through
 * the static instance, returning null or false when no service exists. onCreate starts the worker,
 * builds the connection and queues a reconnect to the last saved address; onDestroy queues a null
 * entry to stop the worker before closing the connection.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalletro.sensitivusgauge.DeviceInfo;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.Ride;
import com.zalletro.sensitivusgauge.UI.DashboardActivity;
import com.zalletro.sensitivusgauge.UI.SaveRideActivity;
import com.zalletro.sensitivusgauge.UpdateInfo;
import com.zalletro.sensitivusgauge.license.model.ReadRequest;
import com.zalletro.sensitivusgauge.metrics.FtpSpeedTracker;
import com.zalletro.sensitivusgauge.metrics.RawCollectComponent;
import com.zalletro.sensitivusgauge.metrics.RideStats;
import com.zalletro.sensitivusgauge.metrics.RideTimer;

import java.util.LinkedList;
import java.util.List;

/**
 * Android service that owns the Bluetooth connection to the sensor device and runs the device
 * tasks one after another on a worker thread.
 */
public class BLEService extends Service implements DeviceInfo {

    /**
     * One client's requested notification bits, keyed by the key string sent with the change
     * action; updateStatusFlags ORs the masks of all slots to get the set sent to the device.
     */
    private class NotificationSlot {
        String key;
        int mask = 0;
    }

    /**
     * Name patterns passed to each ScannerTask created for the Scan action; each is anchored with
     * ^ and $, so it has to match a whole string rather than a part of one.
     */
    private static final String[] scanFilters = {"^CINCH\\d{1,5}+$", "^SG\\d{2}+-\\d{1,5}+$",
            "^ZW\\d{2}+-\\d{1,5}+$", "^SX\\d{2}+-\\d{1,5}+$","^3T\\d{2}+-\\d{1,5}+$","^PX\\d{2}+-\\d{1,5}+$",
            "^F\\d{2}+-\\d{1,5}+$","^\\?\\?\\d{2}+-\\d{1,5}+$"};

    /**
     * Set by the constructor and cleared in onDestroy; the static accessors read it and fall back
     * to null, false or no action when it is null.
     */
    static BLEService instance;
    /**
     * Guarded by commandQueue's monitor: set when a Scan action queues a ScannerTask, so repeated
     * Scan actions queue nothing more while it stays set.
     */
    boolean scanPending;
    boolean updating;
    boolean savingRaw;
    /** Set while a DrainAnomalyTask waits in the queue, so a connect queues no second one. */
    boolean drainPending;

    FtpSpeedTracker ftpTracker;
    RideTimer rideTimer;
    RideStats rideStats;
    /**
     * Starts at -1 so the first real percentage, even 0, differs from it and gets broadcast by
     * setUpdateProgress.
     */
    int updateProgress = -1;
    /**
     * Bits last sent to the device; compared with the OR of all slot masks to decide whether a
     * NotificationTask is needed.
     */
    int notificationMask = 0;

    RawCollectComponent rawCollector;
    private final BleComponent statusListener = new BleServiceHolder(this);
    private final SetUserSettingsTask.UserSettingsCallback userListener = new UserSettingsListener(this);
    private final AdcReadTask.AdcListener adcListener = new AdcMeasurementForwarder(this);
    private final SetIntArrayTask.IntArrayCallback compensationTableListener = new CompensationTableCallback(this);
    final TaskQueue taskQueue = new ServiceTaskQueue(this);
    final SetSpecializedTask.SpecializedCallback specializedListener = new SpecializedListener(this);

    int power;
    float pedalSmoothness;
    float torqueEffectiveness;
    int balance;
    int batteryLevel;
    int cadence;
    String deviceName;
    boolean scanRunning = false;
    /**
     * Mode last applied by setForegroundMode, so repeated calls with the same value do nothing.
     */
    boolean foreground;
    /**
     * Read on the thread that delivers intents; the Stop and Connect actions copy it to a local
     * before the null check, so the check and cancelScan use the same object.
     */
    volatile ScannerTask scanner;

    DeviceUserSettings userSettings;
    PendingIntent contentIntent;
    DeviceVersionInformation versionInfo;
    /**
     * Never shrinks: findOrCreateSlot adds one slot per new key and nothing here removes them, so
     * a client clears its bits by sending mask 0.
     */
    private List<NotificationSlot> notificationSlots = new LinkedList<>();
    final NotificationManager notificationManager;

    final LocalBinder binder = new LocalBinder();
    /**
     * Built once in onCreate and passed to every task constructed afterwards; set to null in
     * onDestroy.
     */
    BikeSensorProtocol bleConnection;
    int notifiedMinute;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new RawLoggingPreferenceListener(this);
    final List<ReadRequest> readRequests = new LinkedList<>();

    private final FtpSpeedTracker.FtpListener ftpListener = new Ftp20Listener(this);

    private final RideTimer.RideTimerListener rideTimerListener = new TimeTickListener(this);

    /**
     * Builds a Ride from the FTP tracker, ride stats and timer and hands it to SaveRideActivity; a
     * ride with zero logged duration is dropped without opening the screen.
     */
    final void saveRide() {
        int logged = rideTimer.getDuration();

        if (logged > 0) {
            Ride result = new Ride();
            result.setFtp20(ftpTracker.getEstimatedAverage());
            result.setDuration(logged);
            result.setDate(ftpTracker.getStartTime());
            result.setAveragePower(rideStats.getAverage());
            result.setMaxPower(rideStats.getMax());
            result.setConnects(ftpTracker.getConnectCount());
            result.setFtp20Completed(ftpTracker.isCompleted());

            SaveRideActivity.start(this, result);
        }
    }

    /**
     * Recomputes the wanted notification bits from all slots and queues one NotificationTask only
     * when they differ from those last sent. While disconnected it returns before touching
     * notificationMask, so the change is picked up by a later call once connected.
     */
    final void updateStatusFlags() {
        if (!isConnected()) {
            return;
        }
        int newflags = 0;
        for (NotificationSlot slot : notificationSlots) {
            newflags |= slot.mask;
        }
        // Bits that changed: with notificationMask 0b0101 and newflags 0b0110, xored is 0b0011;
        // the task receives both the full mask and this difference.
        int xored = notificationMask ^ newflags;
        if (notificationMask != newflags) {
            enqueueCommand(new NotificationTask(bleConnection, newflags, xored));
            // Recorded as sent when the task is queued, not when the worker runs it.
            notificationMask = newflags;
        }
    }

    @Override
    public boolean isConnected() {
        // False before onCreate builds the connection and after onDestroy clears it.
        return bleConnection != null && bleConnection.isConnected();
    }

    public int getPower() {
        return power;
    }

    public float getTorqueEffectiveness() {
        return torqueEffectiveness;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returned from onBind so clients in the same process can call the service directly through
     * getService.
     */
    public class LocalBinder extends Binder {

        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Publishes this object as the static instance before onCreate runs, and takes the
     * notification manager from the application context because a service's own base context is
     * attached only after construction.
     */
    public BLEService() {
        instance = this;
        notificationManager = (NotificationManager) PowerMeterApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Registers the channel id that both notification builders use, with low importance and no
     * sound.
     */
    private void createNotificationChannel() {
        // Notification channels only exist on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Example Gauge";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("com.zalletro.channel.recording", name, importance);
            channel.setSound( null, null );
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * FIFO of device commands, drained by the worker thread. Its monitor also guards the scanPending
     * flag.
     */
    final LinkedList<Runnable> commandQueue = new LinkedList<>();
    /**
     * Runs TaskQueueRunner; started in onCreate and stopped in onDestroy by a null queue entry.
     */
    Thread workerThread;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("SGBLEService", "Create service");
        createNotificationChannel();
        Intent backToApp = new Intent(this, DashboardActivity.class);
        backToApp.setAction(Intent.ACTION_MAIN);
        backToApp.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping a notification reopens DashboardActivity as a launcher entry.
        contentIntent = PendingIntent.getActivity(this, 0, backToApp, 0);

        // Started before anything is queued; the ConnectTask queued at the end of onCreate waits
        // in commandQueue until this thread takes it.
        workerThread = new Thread(new TaskQueueRunner(this), "BLEServiceThread");
        workerThread.start();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean savingRawData = sharedPreferences.getBoolean("raw_logging", false);
        rawCollector = new RawCollectComponent(this);
        // The stored raw_logging preference seeds the tracker, false when it was never set.
        ftpTracker = new FtpSpeedTracker(this, ftpListener, savingRawData);
        rideStats = new RideStats();
        rideTimer = new RideTimer(this, rideTimerListener);
        // connectionListener is a field initialized at its declaration, so it is already set here
        // although it is declared further down; all instance field initializers run during
        // construction.
        if (bleConnection == null) {
            bleConnection = new BikeSensorProtocol(this, connectionListener);
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(prefsListener);
        // Calling the listener once by hand applies the stored raw_logging value, since
        // registering alone only reports later changes.
        prefsListener.onSharedPreferenceChanged(sharedPreferences, "raw_logging");

        // Both values are null on first run, and the ConnectTask is then queued with a null
        // address.
        String address = sharedPreferences.getString("BluetoothDeviceAddress", null);
        deviceName = sharedPreferences.getString("BluetoothDeviceName", null);

        // Auto-connect to last device.

        enqueueCommand(new ConnectTask(bleConnection, address));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SGBLEService", "Destroy service");
        instance = null;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefsListener);

        // A null entry stops the worker thread.
        enqueueCommand(null);
        try {
            // Waits at most 2000 ms; if the worker is still busy after that, teardown continues
            // regardless.
            workerThread.join(2000);
        } catch (InterruptedException ex) {
            Log.w("SGBLEService", "Failed to join worker thread on service destroy");
        }

        // The connection is disconnected and its GATT closed only after the worker has been asked
        // to stop, then nulled so isConnected and the static getters report no device.
        rawCollector.unregisterReceiver();
        if (bleConnection != null) {
            bleConnection.disconnect();
            bleConnection.closeGatt();
            bleConnection = null;
        }
        ftpTracker.close();
        rideTimer.close();
    }

    /**
     * Receives connection events from BikeSensorProtocol; handed to it when onCreate builds the
     * connection.
     */
    final BikeSensorProtocol.SensorListener connectionListener = new BleServiceEvents(this);

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Runnable runnable = null;
        // A null intent or one with no action queues nothing.
        final String actionString = (intent != null) ? intent.getAction() : null;

        if (actionString == null)
            return START_NOT_STICKY;

        // Each case either builds one task in runnable, queued after the switch, or acts at once;
        // unknown actions return without queuing anything.
        switch (actionString) {
            case "com.zalletro.Scan":
                // Start a scan unless one is already pending.
                synchronized (commandQueue) {
                    // This break, inside the synchronized block, leaves the whole switch with
                    // runnable still null, so no second scan is queued.
                    if (scanPending)
                        break;

                    runnable = new ScannerTask(bleConnection, this, scanListener, scanFilters);
                    scanPending = true;
                }
                break;
            case "com.zalletro.Scan.stop": {
                // The cancel is called directly rather than queued, so it does not wait behind
                // tasks already in commandQueue.
                ScannerTask currentScanner = scanner;
                if (currentScanner != null)
                    currentScanner.cancelScan();
                break;
            }
            case "com.zalletro.Connect": {
                // deviceName is overwritten only for a non-null address; the new name is itself
                // null if no BTLE_NAME extra was sent.
                final String address = intent.getStringExtra("BTLE_ADDRESS");
                if (address != null) {
                    deviceName = intent.getStringExtra("BTLE_NAME");
                    runnable = new ConnectTask(bleConnection, address);
                    String prevdev = getDeviceAddress();
                    // Cached details of the previous device are removed when the new address
                    // differs from what getDeviceAddress returns. With no previous value, nothing is
                    // removed.
                    if (prevdev != null && !address.equals(prevdev)) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                                .edit();
                        editor.remove("pref_last_powermeter_support_subscription");
                        editor.remove("pref_last_powermeter_hardware_type");
                        editor.remove("pref_last_powermeter_hardware_revision");
                        editor.remove("pref_last_powermeter_client_code");
                        editor.remove("pref_last_powermeter_firmware_version");
                        editor.remove("pref_last_powermeter_min_firmware_version_major");
                        editor.remove("pref_last_powermeter_min_firmware_version_minor");
                        editor.apply();
                    }

                    // A running scan is cancelled directly so it does not go on while the connect
                    // task waits in the queue.
                    ScannerTask currentScanner = scanner;
                    if (currentScanner != null) {
                        currentScanner.cancelScan();
                    }
                    break;
                } else {
                    Log.e("SGBLEService", "Connect to null address is not allowed");
                }
                break;
            }
            case "com.zalletro.zerocalibrate":
                // The begin broadcast goes out when the task is queued, before the device has done
                // anything.
                runnable = new ZeroCalibrationTask(bleConnection, zeroListener);
                broadcastAction("com.zalletro.calibrate.begin");
                break;
            case "com.zalletro.Update":
                FirmwareUpdateTask updateTask = new FirmwareUpdateTask(bleConnection, updateListener);
                // setUpdate is called only when the extra is present; the skip flag defaults to
                // false.
                if (intent.hasExtra("com.zalletro.extra.update_info")) {
                    updateTask.setUpdate((UpdateInfo) intent.getParcelableExtra("com.zalletro.extra.update_info"));
                }
                updateTask.setSkipBootloaders(intent.getBooleanExtra("com.zalletro.extra.ignore_firmware_version", false));
                runnable = updateTask;
                break;
            case "com.zalletro.changenotification":
                // Handled entirely here: storing the mask may make updateStatusFlags queue a
                // NotificationTask, but this case leaves runnable null. A null key is ignored.
                int newmask = intent.getIntExtra("com.zalletro.notification.mask", 0);
                String key = intent.getStringExtra("com.zalletro.notification.key");
                if (key != null) {
                    setNotificationMask(key, newmask);
                }
                break;
            case "com.zalletro.versions.get":
                runnable = new SettleRetryTask(bleConnection);
                break;
            // Bypasses commandQueue, so the disconnect is not ordered behind tasks already waiting
            // there.
            case "com.zalletro.Disconnect":
                // Disconnect immediately.
                bleConnection.disconnect();
                break;
            case "com.zalletro.factorysetttings.get":
                runnable = new FactorySettingsTask(bleConnection);
                break;
            case "com.zalletro.factorysetttings.set":
                runnable = new SetFactorySettingsTask(bleConnection,
                        (FactorySettings)intent.getParcelableExtra("factorysettings"),
                        new FactorySettingsCompletedTask(this));
                break;
            case "com.zalletro.usersettings.get":
                runnable = new UserSettingsTask(bleConnection);
                break;
            case "com.zalletro.usersettings.set":
                runnable = new SetUserSettingsTask(bleConnection, userListener,
                        (DeviceUserSettings)intent.getParcelableExtra("com.zalletro.extra.usersettings"));
                break;
            case "com.zalletro.measure_adc":
                runnable = new AdcReadTask(bleConnection, adcListener);
                break;
            case "com.zalletro.power.off":
                // The off and keep-alive actions differ only in the value given to
                // PowerTimeoutTask, 2 and 65535.
                runnable = new PowerTimeoutTask(bleConnection, 2);
                break;
            case "com.zalletro.power.keep_alive":
                runnable = new PowerTimeoutTask(bleConnection, 65535);
                break;
            case "com.zalletro.power.flight_mode":
                runnable = new EnterFlightModeTask(bleConnection, flightListener);
                break;
            case "com.zalletro.tesbed.set":
                short[] table  = intent.getShortArrayExtra("com.zalletro.extra.compensation_table");
                runnable = new SetTestbedParamsTask(bleConnection, table, new CompensationGetCallback(this));
                break;
            case "com.zalletro.tesbed.get":
                runnable = new TestbedParamsTask(bleConnection, new CompensationReadCallback(this));
                break;
            case "com.zalletro.subscription_status.get":
                runnable = new LicenseStatusTask(bleConnection);
                break;
            case "com.zalletro.compensation.torque.set":
                int[] offsets = intent.getIntArrayExtra("com.zalletro.extra.compensation_table");
                // With no int array extra, nothing is queued.
                if (offsets != null) {
                    runnable = new SetIntArrayTask(bleConnection, offsets, compensationTableListener);
                }
                break;
            case "com.zalletro.subscription.renew":
                int licenseCounts = intent.getIntExtra("com.zalletro.extra.valid_license", 0);
                // Only counts 1 to 255 are queued; 0, which is also the default when the extra is
                // missing, negatives and 256 or more are logged and dropped.
                if (licenseCounts > 0 && licenseCounts < 256) {
                    runnable = new SubscriptionRenewTask(bleConnection, licenseCounts, new SubscriptionRenewedListener(this));
                } else {
                    Log.w("SGBLEService", "Invalid number of trips");
                }
                break;
            case "com.zalletro.subscription.make_permanent":
                runnable = new MakePermanentTask(bleConnection, new MadePermanentListener(this));
                break;
            case "com.zalletro.subscription.unmake_permanent":
                // Same task as make_permanent, with the extra true argument and its own listener.
                runnable = new MakePermanentTask(bleConnection, new UnmadePermanentListener(this), true);
                break;
            case "com.zalletro.specialize":
                // Each missing byte extra arrives as -1.
                runnable = new SetSpecializedTask(bleConnection, specializedListener,
                        intent.getByteExtra("com.zalletro.extra.subscription_category", (byte) -1),
                        intent.getByteExtra("com.zalletro.extra.minfirmware.major", (byte)-1),
                        intent.getByteExtra("com.zalletro.extra.minfirmware.minor", (byte)-1));
                break;

            default:
                return START_NOT_STICKY;
        }

        // Null when a case only acted directly or rejected its input.
        if (runnable != null) {
            enqueueCommand(runnable);
        }
        return START_NOT_STICKY;
    }

    public int getLoggedSeconds() {
        return rideTimer.getDuration();
    }

    /** True while a scan runs (ScanEvents sets scanRunning). */
    public boolean isScanning() {
        return scanRunning;
    }

    /** True while a firmware update runs (UpdateEvents sets updating). */
    public boolean isUpdating() {
        return updating;
    }

    /**
     * Null when there is no service or no connection.
     */
    public static FactorySettings getFactorySettings() {
        if(instance != null) {
            if(instance.bleConnection != null) {
                return instance.bleConnection.getFactorySettings();
            }
        }
        return null;
    }


    /**
     * Null when there is no service or no connection.
     */
    public static BikeSensorProtocol.TripStatus getConnectionStatus() {
        if(instance != null) {
            if(instance.bleConnection != null) {
                return instance.bleConnection.getTripStatus();
            }
        }
        return null;
    }

    public String getDeviceName() {
        return deviceName;
    }


    @Override
    public DeviceVersionInformation getVersionInformation() {
        return versionInfo;
    }

    public DeviceUserSettings getUserSettings() {
        return userSettings;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getCadence() {
        return cadence;
    }

    public int getFtpEstimate() {
        return ftpTracker.getEstimatedAverage();
    }

    public boolean isFtpCompleted() {
        return ftpTracker.isCompleted();
    }

    public int getFtpRemainingSeconds() {
        return ftpTracker.getFreeSampleSlots();
    }

    public int getBalance() {
        return balance;
    }

    public float getPedalSmoothness() {
        return pedalSmoothness;
    }

    public int getCapability() {
        return bleConnection.getBatteryLevel();
    }

    public static void requestRenew(Context context, int numTrips) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.subscription.renew");
        intent.putExtra("com.zalletro.extra.valid_license", numTrips);
        context.startService(intent);
    }

    public static void requestMakePermanent(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.subscription.make_permanent");
        context.startService(intent);
    }

    public static void requestSubscriptionStatus(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.subscription_status.get");
        context.startService(intent);
    }

    public static void requestFactorySettings(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.factorysetttings.get");
        context.startService(intent);
    }

    public static void requestVersions(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.versions.get");
        context.startService(intent);
    }

    public static void requestZeroCalibrate(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.zerocalibrate");
        context.startService(intent);
    }

    /**
     * Ongoing notification with the firmware update percentage; the channel id is set only on API
     * 26 and above, where channels exist.
     */
    Notification buildUpdateNotification(int percent) {
        String updateProgress = getString(R.string.update_progress, percent);
        final Notification.Builder builder = new Notification.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.update_notify_title))
                .setSmallIcon(R.drawable.logo_small_trans)
                .setContentText(updateProgress)
                .setContentIntent(contentIntent)
                .setOngoing(true);

        if(Build.VERSION.SDK_INT >= 26)
        {
            builder.setChannelId("com.zalletro.channel.recording");
        }

        return builder.build();
    }

    /**
     * duration is treated as minutes: above 60 it is split into hours and minutes, so 125 gives 2
     * and 5; 1 to 60 is shown as minutes, 60 itself as 60; 0 or less shows the first-minute text.
     */
    Notification buildRecordingNotification(int duration) {
        String capturedText;
        if (duration > 60) {
            capturedText = getString(R.string.captured_hours_minutes, duration / 60, duration % 60);
        } else if (duration > 0) {
            capturedText = getString(R.string.captured_minutes, duration);
        } else {
            capturedText = getString(R.string.capturing_first_minute);
        }
        final Notification.Builder builder = new Notification.Builder(this)
                .setPriority(Notification.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.capturing_raw_data))
                .setSmallIcon(R.drawable.logo_small_trans)
                .setContentText(capturedText)
                .setContentIntent(contentIntent)
                .setOngoing(true);

        // This channel id must match the one created in createNotificationChannel.
        if(Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("com.zalletro.channel.recording");
        }
        return builder.build();
    }

    private final EnterFlightModeTask.FlightModeCallback flightListener = new FlightModeNotifier(this);

    private final FirmwareUpdateTask.FirmwareUpdateCallback updateListener = new UpdateEvents(this);

    private final ZeroCalibrationTask.ZeroCalibrationCallback zeroListener = new CalibrationEndNotifier(this);

    private final ScannerTask.ScannerCallback scanListener = new ScanEvents(this);

    final DrainAnomalyTask.DrainCallback drainListener = new DataBlockListener(this);

    /**
     * Broadcasts only when the percentage changes, so repeated reports of the same value send
     * nothing.
     */
    void setUpdateProgress(int percent) {
        if (updateProgress != percent) {
            updateProgress = percent;
            broadcastInt("com.zalletro.update.progress", "updatestatustext", percent);
        }
    }

    public static void stopScan(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.Scan.stop");
        context.startService(intent);
    }

    public static void requestSetFactorySettings(Context context, FactorySettings factorySettings) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.factorysetttings.set");
        intent.putExtra("factorysettings", factorySettings);
        context.startService(intent);
    }

    /**
     * True when no service exists; otherwise whether the raw collector is recording.
     */
    public static boolean isReady() {
        return instance == null || instance.rawCollector.isRecording();
    }

    final MemoryReadTask.MemoryReadListener memoryReadListener = new MemoryReadCallback(this);


    public static void resetRecording() {
        if(instance != null) {
            instance.rawCollector.flush();
        }
    }

    /**
     * Replaces the mask for key, creating its slot on first use, then resends the combined bits if
     * they changed.
     */
    private void setNotificationMask(String key, int mask) {
        NotificationSlot slot = findOrCreateSlot(key);
        slot.mask = mask;
        updateStatusFlags();
    }

    /**
     * startService can throw IllegalStateException, for instance when the app may not start
     * services from the background; it is reported instead of reaching the caller.
     */
    public static void sendNotificationChange(final String key, int mask) {
        Context ctx = PowerMeterApp.getAppContext();
        Intent intent = new Intent(ctx, BLEService.class);
        intent.setAction("com.zalletro.changenotification");
        intent.putExtra("com.zalletro.notification.mask", mask);
        intent.putExtra("com.zalletro.notification.key", key);
        try {
            ctx.startService(intent);
        } catch (IllegalStateException e) {
            PowerMeterApp.reportException(e, true);
        }
    }

    /**
     * Foreground uses notification id 1 with the first-minute text from
     * buildRecordingNotification(0); leaving foreground removes that notification.
     */
    void setForegroundMode(boolean enabled) {
        if (foreground != enabled) {
            if (enabled) {
                Log.d("SGBLEService", "Set foreground");
                startForeground(1, buildRecordingNotification(0));
            } else {
                Log.d("SGBLEService", "Set background");
                stopForeground(true);
            }
            foreground = enabled;
        }
    }

    /**
     * Accepts null, which onDestroy uses as the stop entry; notifyAll wakes any thread waiting on
     * the queue's monitor.
     */
    void enqueueCommand(Runnable runnable) {
        synchronized (commandQueue) {
            commandQueue.addLast(runnable);
            commandQueue.notifyAll();
        }
    }

    // Static accessors used by the service's callback classes.

    static void broadcastIntent(BLEService service, Intent intent) {
        service.broadcastIntent(intent);
    }

    static void setForegroundMode(BLEService service, boolean enabled) {
        service.setForegroundMode(enabled);
    }

    static void setUpdateProgress(BLEService service, int percent) {
        service.setUpdateProgress(percent);
    }

    static void broadcastParcelable(BLEService service, String actionName, String extraName, Parcelable value) {
        service.broadcastParcelable(actionName, extraName, value);
    }

    static void broadcastFloats(BLEService service, String actionName, String extraName, float[] values) {
        service.broadcastFloats(actionName, extraName, values);
    }

    static void broadcastAction(BLEService service, String actionName) {
        service.broadcastAction(actionName);
    }

    static void broadcastShorts(BLEService service, String actionName, String extraName, short[] values) {
        service.broadcastShorts(actionName, extraName, values);
    }

    static void broadcastInt(BLEService service, String actionName, String extraName, int value) {
        service.broadcastInt(actionName, extraName, value);
    }

    static void broadcastString(BLEService service, String actionName, String extraName, String value) {
        service.broadcastString(actionName, extraName, value);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    void broadcastIntent(Intent intent) {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns null when no service exists.
     */
    public static String finishFile(final String comment, int tags) {
        if (instance!=null) {
            return instance.rawCollector.finishFile(comment, tags);
        }
        return null;
    }

    void broadcastAction(String actionName) {
        Intent intent = new Intent(actionName);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcastInt(String actionName, String extraName, int value) {
        Intent intent = new Intent(actionName);
        intent.putExtra(extraName, value);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcastString(String actionName, String extraName, String value) {
        Intent intent = new Intent(actionName);
        intent.putExtra(extraName, value);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcastParcelable(String actionName, String extraName, Parcelable value) {
        Intent intent = new Intent(actionName);
        intent.putExtra(extraName, value);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcastFloats(String actionName, String extraName, float[] values) {
        Intent intent = new Intent(actionName);
        intent.putExtra(extraName, values);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcastShorts(String actionName, String extraName, short[] values) {
        Intent intent = new Intent(actionName);
        intent.putExtra(extraName, values);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Linear search by key; a slot created here starts with mask 0, so it adds no bits until its
     * mask is set.
     */
    NotificationSlot findOrCreateSlot(String key) {
        for (NotificationSlot slot : notificationSlots) {
            if (slot.key.equals(key)) {
                return slot;
            }
        }
        NotificationSlot slot = new NotificationSlot();
        slot.key = key;
        notificationSlots.add(slot);
        return slot;
    }

    /**
     * False when there is no service or no connection.
     */
    public static boolean isInBootloader() {
        if (instance!=null) {
            if (instance.bleConnection!=null) {
                return instance.bleConnection.isInBootloader();
            }
        }

        return false;
    }

    public static void requestDisconnect(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.Disconnect");
        context.startService(intent);
    }

    public static void requestConnect(Context context, String address, String name) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction("com.zalletro.Connect");
        intent.putExtra("BTLE_ADDRESS", address);
        intent.putExtra("BTLE_NAME", name);
        context.startService(intent);
    }

    /**
     * Null before onCreate or after onDestroy; the Connect action compares the new address against
     * this value.
     */
    @Override
    public String getDeviceAddress() {
        if (bleConnection==null) {
            return null;
        }
        return bleConnection.getDeviceAddress();
    }

    public static BLEService getInstance() {
        return instance;
    }

    /**
     * Does nothing when no service exists.
     */
    public static void resetRideTimer() {
        if (instance!=null) {
            instance.rideTimer.reset();
        }
    }
}
