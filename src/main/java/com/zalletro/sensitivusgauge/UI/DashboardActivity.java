/*
 * Shows live power-meter readings from the bound BLE service in a set of tracker views, and drives
 * a navigation drawer whose entries are filtered and flagged from connection state, sign-in state
 * and device details cached in shared preferences. Status changes arrive as local broadcasts
 * matching statusFilter, and preference edits arrive through preferenceListener. Both are
 * registered in onResume and dropped in onPause, while the subscription service is bound from
 * onStart to onStop. updateAll pulls the current state from bleService into the trackers, title,
 * battery icon and menu. The updatingFirmware flag is shared by startFirmwareUpdate, the
 * update-selection dialog callbacks and the saved instance state, and it marks a firmware flow in
 * progress, which also holds back subscription prompts.
 */
package com.zalletro.sensitivusgauge.UI;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalletro.sensitivusgauge.BuildFlags;
import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.PrefsHelper;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SelectFirmwareUpdateFragment;
import com.zalletro.sensitivusgauge.UpdateInfo;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;
import com.zalletro.sensitivusgauge.auth.LoginActivity;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.BikeSensorProtocol;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.json.UploadDir;
import com.zalletro.sensitivusgauge.license.SubscriptionService;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.trackers.Tracker;
import com.zalletro.sensitivusgauge.util.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the listener of SelectFirmwareUpdateFragment, so the dialog reports a chosen
 * update or a cancel through onUpdateSelected and onSelectionCancelled.
 */
public class DashboardActivity extends BaseActivity implements SelectFirmwareUpdateFragment.Listener {
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    ListView drawerList;
    ImageView batteryLevelImage;
    /**
     * Filled by findTracker during onCreate with every tracker view found, so updateTrackers can
     * reset them all or set them all to "-" in one loop.
     */
    List<Tracker> trackers = new LinkedList<>();
    Tracker powerTracker, cadenceTracker, torqueEffectivenessTracker, pedalSmoothnessTracker, ftpTracker, lrBalanceTracker;
    private TextView titleView;
    private TextView recordTimeView;
    private ConstraintLayout trackerLayout;
    /**
     * Seconds last passed to updateFtpRemaining, kept so the remaining-time text is rebuilt only
     * when the shown second or rounded minute changes.
     */
    int lastFtp20Remaining;
    /**
     * Both visibility flags record which constraint set is applied, so their setters can skip work
     * when the state is unchanged; both are kept across recreation in onSaveInstanceState.
     */
    private boolean showingFtp;
    SubscriptionService subscriptionService;
    private boolean showingLrBalance;
    private boolean zeroCalibrationInProgress;
    /**
     * True from the moment startFirmwareUpdate commits to an update until a version is picked, the
     * picker is cancelled or has nothing to offer, or the update activity is opened; while true,
     * checkSubscription shows no prompts.
     */
    boolean updatingFirmware = false;
    /**
     * Makes refreshSubscriptionStatus send at most one status request while it is set; it survives
     * recreation through the saved state.
     */
    boolean subscriptionStatusRequested;
    private final StatusIndicators statusIndicators = new StatusIndicators(this);

    /**
     * Returns null when no firmware version has been cached yet, which callers treat as "older
     * than anything".
     */
    private Version getLastPowerMeterVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lastFirmwareVersionStr = prefs.getString("pref_last_powermeter_firmware_version", null);
        return lastFirmwareVersionStr != null ? Version.parse(lastFirmwareVersionStr) : null;
    }

    /**
     * Looks up updates for the last device seen, using hardware type, revision and client code
     * cached in preferences, with -1 meaning a value was never stored.
     */
    private UpdateInfo[] getUpdateInfos() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int lastHardwareType = prefs.getInt("pref_last_powermeter_hardware_type", -1);
        int lastHardwareRevision = prefs.getInt("pref_last_powermeter_hardware_revision", -1);
        int lastClientCode = prefs.getInt("pref_last_powermeter_client_code", -1);

        int minimumVersionMajor = prefs.getInt("pref_last_powermeter_min_firmware_version_major", -1);
        int minimumVersionMinor = prefs.getInt("pref_last_powermeter_min_firmware_version_minor", -1);

        // All three identity values must be cached; if any of them is missing there is nothing to
        // match against and null is returned.
        if (lastHardwareType != -1 && lastHardwareRevision != -1 && lastClientCode != -1) {
            // The minimum version narrows the search only when the cached major is at least 1 and
            // the minor is not negative. For example, a cached 0.x or a missing minimum falls back
            // to the unfiltered search.
            if (minimumVersionMajor > 0 && minimumVersionMinor >= 0)
                return LocalDatabase.findCompatibleUpdates(lastHardwareType, lastHardwareRevision, lastClientCode,
                    (byte) 1, "Zwatt", (byte) minimumVersionMajor, (byte) minimumVersionMinor);
            else
                return LocalDatabase.findCompatibleUpdates(lastHardwareType, lastHardwareRevision, lastClientCode, (byte) 1, "Zwatt");
        }

        // Callers handle null: updateFirmwareMenuItem then flags nothing, and
        // showFirmwareUpdateSelection reports that no updates apply.
        return null;
    }

    /**
     * Shows any error text waiting on the application object as a snackbar; a null result means
     * there is nothing to show.
     */
    private void showPendingMessage() {
        String message = ((PowerMeterApp)getApplicationContext()).takePendingErrors();
        if (message != null) {
            showSnackbar(message);
        }
    }
    /**
     * Sets or clears the keep-screen-on window flag from the FTP20 preference. It runs on resume
     * and onPause clears the flag again, so the screen is only held on while this activity is in
     * front.
     */
    final void applyKeepScreenOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean keepDisplayOnForFtp20 = prefs.getBoolean("pref_ftp20_keep_display_on", false);
        if (keepDisplayOnForFtp20) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Each row holds a tracker view id, followed by its name, value and average text styles. -1
     * skips a style and a row shorter than four entries skips the average. This table is applied
     * when the FTP tracker is hidden, and powerLayouts when it is shown.
     */
    private final int[][] nonPowerLayouts = { { R.id.power_tracker, R.style.Tracker_5, R.style.Tracker_3, R.style.Tracker_6},
                                              { R.id.cadence_tracker, R.style.Tracker_1, R.style.Tracker_2 }
                                            };
    private final int[][] powerLayouts = { { R.id.power_tracker, R.style.Tracker_1, R.style.Tracker_4, R.style.Tracker_6},
                                           { R.id.cadence_tracker, R.style.Tracker_1, R.style.Tracker_4, R.style.Tracker_6}
                                         };
    /**
     * Only views that really are Tracker instances are returned and collected, so a missing or
     * different view gives null, which is why every tracker field is null-checked before use.
     */
    private Tracker findTracker(int id) {
        View view = findViewById(id);
        if (view instanceof Tracker) {
            trackers.add((Tracker)view);
            return (Tracker)view;
        }
        return null;
    }

    /**
     * Writes and vibrates only when the stored value changes. For example, turning logging on
     * while it is already on does nothing.
     */
    private void setRawLogging(boolean checked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("raw_logging", false) != checked) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("raw_logging", checked);
            edit.apply();
            PowerMeterApp.vibrate();
        }
    }
    /**
     * Flags drawer item 3 when any non-beta compatible update is newer than the cached firmware
     * version. Major is compared first, then minor. With 2.5 cached, 2.6 and 3.0 count but 2.5
     * does not. With no cached version both parts are -1, so any non-beta update counts.
     */
    public void updateFirmwareMenuItem() {
        boolean newVersionFound = false;

        // Both the update list and the version come from cached preferences, so the flag can be
        // set while no device is connected.
        UpdateInfo[] compatibleUpdates = getUpdateInfos();
        Version lastVersion = getLastPowerMeterVersion();
        int lastVersionMajor = -1;
        int lastVersionMinor = -1;

        if (lastVersion != null) {
            lastVersionMajor = lastVersion.getMajor();
            lastVersionMinor = lastVersion.getMinor();
        }

        if (compatibleUpdates != null) {
            for (UpdateInfo updateInfo : compatibleUpdates) {
                int ui_ver_major = updateInfo.getFirmwareMajor();
                int ui_ver_minor = updateInfo.getFirmwareMinor();

                if (!updateInfo.isBeta() &&
                        (ui_ver_major > lastVersionMajor || (ui_ver_major == lastVersionMajor && ui_ver_minor > lastVersionMinor))) {
                    newVersionFound = true;
                    break;
                }
            }
        }
        ((MenuAdapter)drawerList.getAdapter()).setItemChecked(0x3, newVersionFound);
    }

    /**
     * The status line has three states: cleared while disconnected, license text once the service
     * has a trip status, and a "refreshing" placeholder while waiting for one.
     */
    void refreshSubscriptionStatus() {
        TextView subscriptionStatus = drawerList.findViewById(R.id.subscriptionStatus);
        if (subscriptionStatus != null) {
            if (isBleConnected()) {
                BikeSensorProtocol.TripStatus tripStatus = BLEService.getConnectionStatus();
                if (tripStatus != null) {
                    String text;
                    // The subscription service may not be bound yet, in which case the line is
                    // left empty rather than failing.
                    if (subscriptionService != null)
                        text = subscriptionService.getLicenceStatusText(tripStatus);
                    else
                        text = "";

                    subscriptionStatus.setText(text);
                } else {
                    subscriptionStatus.setText(R.string.refreshing_license_status);
                    // Only the first wait sends a request, so repeated refreshes while the status
                    // is still unknown do not flood the device.
                    if (!subscriptionStatusRequested) {
                        subscriptionStatusRequested = true;
                        BLEService.requestSubscriptionStatus(this);
                    }
                }
            } else
                subscriptionStatus.setText(null);
        }
    }

    /**
     * Called from the base activity when its content is ready, which repaints everything from the
     * service state.
     */
    @Override
    protected void onContentReady() {
        updateAll();
    }

    /**
     * Menu ids not handled in onMenuItemSelected go to menuDispatcher, which also adds its own
     * actions to statusFilter in onCreate.
     */
    private final Callback actionHandler = new DashboardCallback(this);
    IntentHandler menuDispatcher = new IntentHandler(actionHandler);

    /**
     * Accepting stores the consent and switches recording on. With no other button, closing the
     * dialog leaves the record toggle off, as the click handler already unchecked it.
     */
    void showConsentDialog() {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.legal_bits_and_pieces);
        builder.setMessage(R.string.record_and_upload_consent);
        builder.setPositiveButton(R.string.accept, (dialog, which) -> {
            dialog.dismiss();
            acceptConsent();
        });

        builder.create().show();
    }

    /**
     * The only button leads to the shop through GoToShopListener; checkSubscription calls this
     * when the service reports that a renewal is needed.
     */
    void showSubscriptionRequiredDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setMessage(R.string.require_subscription);
        builder.setPositiveButton(R.string.go_to_shop, new GoToShopListener(this));

        builder.create().show();
    }

    /**
     * Called by checkSubscription when a trial is on offer; the start button goes to
     * SubscriptionRestoreListener.
     */
    void showStartTrialDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setMessage(R.string.ask_start_trial);
        builder.setPositiveButton(R.string.start_trial, new SubscriptionRestoreListener(this));

        builder.create().show();
    }

    /**
     * Registered in onResume and unregistered in onPause, so preference changes are only handled
     * while the activity is in front.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new DashboardPreferenceListener(this);

    private final BroadcastReceiver statusReceiver = new DashboardBroadcastReceiver(this);

    /**
     * Filled in onCreate, including any actions added by menuDispatcher and the build flag, and
     * used for every receiver registration in onResume.
     */
    private final IntentFilter statusFilter = new IntentFilter();

    /**
     * Repaints the whole screen from the live service state: notification tag, battery, trackers,
     * title, bootloader prompt, menu filter and firmware flag, then the recording time once the
     * service is bound.
     */
    void updateAll() {
        boolean connected = isBleConnected();

        // onPause sends 0 under the same tag, so this value applies only while the dashboard is in
        // front.
        BLEService.sendNotificationChange("DashboardActivity", 536870914);

        updateBatteryIcon(connected);
        updateTrackers(connected);

        // The menu dot is set inside updateDeviceName, which runs before updateMenuItems and
        // updateFirmwareMenuItem, so it reflects the item flags from before this pass.
        updateDeviceName();
        showNoFirmwareDialog();
        updateMenuItems();
        updateFirmwareMenuItem();

        // bleService stays null until the service is bound, and the recorded time is skipped until
        // then.
        if (bleService != null)
            showRecordTime(bleService.getLoggedSeconds());
    }

    /**
     * Needs a connected device in its bootloader and no running update in the service.
     */
    void showNoFirmwareDialog() {
        // Called on every updateAll, so each call made while these conditions hold builds and
        // shows a new dialog.
        if (isBleConnected() && bleService != null && BLEService.isInBootloader() && !bleService.isUpdating()) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setTitle(R.string.power_meter_has_no_firmware);
            builder.setMessage(R.string.ask_program_firmware);
            builder.setPositiveButton(R.string.yes, new DashboardRetryListener(this));

            builder.create().show();
        }
    }
    /**
     * Bound in onStart with BIND_AUTO_CREATE and unbound in onStop.
     */
    private ServiceConnection subscriptionConnection = new DashboardServiceConnection(this);

    /**
     * At most one prompt is shown per call, in priority order: subscription assignment, then
     * renewal, then trial. Each branch stops the service sync before its dialog.
     */
    void checkSubscription() {
        if (bleService != null && subscriptionService != null && !bleService.isUpdating() && !updatingFirmware) {
            if (subscriptionService.isPromptShowing()) {
                subscriptionService.stopSync();
                DeviceVersionInformation vei = bleService.getVersionInformation();
                Subscription[] subscriptions;
                // Without version details from the device, the generic subscription list is
                // offered instead of the category-specific one.
                if (vei != null)
                    subscriptions = LocalDatabase.getSubscriptionsByCategory(vei.subscriptionCategory);
                else
                    subscriptions = LocalDatabase.getGenericSubscriptions();
                // sync has already been stopped at this point even when the list is empty and no
                // dialog follows.
                if (subscriptions.length > 0)
                    showSubscriptionChoice(subscriptions);
            }
            else if (subscriptionService.isRenewalNeeded()) {
                subscriptionService.stopSync();
                showSubscriptionRequiredDialog();
            }
            else if (subscriptionService.isTrialOffered()) {
                subscriptionService.stopSync();
                showStartTrialDialog();
            }
        }
    }

    /**
     * Request code 1 only maps the result to a sign-in success or failure snackbar. Request code 2
     * comes from the sign-in prompt in startFirmwareUpdate, and on success it runs that method
     * again, now signed in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    showInfoSnackbar(R.string.sign_in_success);
                } else
                    showInfoSnackbar(R.string.sign_in_failed);
                break;
            case REQUEST_FIRMWARE_UPDATE_SELECTION:
                if (resultCode == RESULT_OK)
                    startFirmwareUpdate();
                break;
        }
    }

    /**
     * Stores the upload consent first, so that a later tap on the record button logs without
     * asking again.
     */
    void acceptConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pref_consent_upload_ride", true);
        edit.apply();

        ToggleButton recordButton = findViewById(R.id.recordToggleButton);
        // Logging is switched on only if the record button exists in this layout, keeping the
        // button and the preference in step.
        if (recordButton != null) {
            recordButton.setChecked(true);
            setRawLogging(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Keeps the drawer toggle icon correct after rotation or other configuration changes.
        drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        trackerLayout = findViewById(R.id.tracker_layout);

        // Trackers are looked up only after setContentView, since findTracker depends on the
        // inflated views.
        statusIndicators.bindViews();
        powerTracker = findTracker(R.id.power_tracker);
        cadenceTracker = findTracker(R.id.cadence_tracker);
        torqueEffectivenessTracker = findTracker(R.id.torque_effectiveness);
        pedalSmoothnessTracker = findTracker(R.id.pedal_smoothness);
        ftpTracker = findTracker(R.id.ftp_tracker);
        lrBalanceTracker = findTracker(R.id.lr_balance_tracker);

        statusFilter.addAction("com.zalletro.action.connect.connected");
        statusFilter.addAction("com.zalletro.action.connect.disconnected");
        statusFilter.addAction("com.zalletro.action.bikedata");
        statusFilter.addAction("com.zalletro.calibrate.begin");
        statusFilter.addAction("com.zalletro.calibrate.end");
        statusFilter.addAction("com.zalletro.update.infochanged");
        statusFilter.addAction("com.zalletro.action.battery");
        statusFilter.addAction("com.zalletro.firmware.downloaded");
        statusFilter.addAction("com.zalletro.signed_in");
        statusFilter.addAction("com.zalletro.signed_out");
        statusFilter.addAction("com.zalletro.power.flight_mode.entering");
        statusFilter.addAction("com.zalletro.action.connect.failed_permanent");
        statusFilter.addAction("com.zalletro.subscription.ask");
        statusFilter.addAction("com.zalletro.subscription.check");
        statusFilter.addAction("com.zalletro.raw.time_changed");
        statusFilter.addAction("com.zalletro.ftp20.changed");
        statusFilter.addAction("com.zalletro.ftp20.time_changed");
        statusFilter.addAction("com.zalletro.processing.completed");
        statusFilter.addAction("com.zalletro.subscription.made_permanent");

        // The filter is complete before onResume registers the receiver, so the extra actions
        // added here and just below take effect on the first registration.
        menuDispatcher.registerFilter(statusFilter);

        if (BuildFlags.ENABLED) {
            statusFilter.addAction("com.zalletro.subscripotionstatus.changed");
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.dashboardLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        ToggleButton recordButton = findViewById(R.id.recordToggleButton);
        if (recordButton != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The toggle starts from the stored logging preference, so it matches what the service
            // is recording.
            recordButton.setChecked(prefs.getBoolean("raw_logging", false));
            // Checking without stored consent puts the toggle back to off and asks for consent;
            // acceptConsent turns it on again if the user agrees. Unchecking always stops logging.
            recordButton.setOnClickListener((view) -> {
                ToggleButton toggleButton = (ToggleButton)view;
                if (toggleButton.isChecked()) {
                    SharedPreferences toggleButtonPrefs = PreferenceManager
                            .getDefaultSharedPreferences(DashboardActivity.this);

                    if (toggleButtonPrefs.getBoolean("pref_consent_upload_ride", false))
                        setRawLogging(true);
                    else {
                        ((ToggleButton) view).setChecked(false);
                        showConsentDialog();
                    }
                } else
                    setRawLogging(false);
            });
        }

        // showingFtp is assigned directly, while the balance flag goes through setLrBalanceVisible
        // so that its constraint set is applied now that trackerLayout is bound.
        if (savedInstanceState != null) {
            updatingFirmware = savedInstanceState.getBoolean("UpdatingFirmware", updatingFirmware);
            zeroCalibrationInProgress = savedInstanceState.getBoolean("ZeroCalibrationInProgress", zeroCalibrationInProgress);
            subscriptionStatusRequested = savedInstanceState.getBoolean("SubscriptionStatusRequested", subscriptionStatusRequested);
            showingFtp = savedInstanceState.getBoolean("showingFTP", showingFtp);
            setLrBalanceVisible(savedInstanceState.getBoolean("showingLRBalance", showingLrBalance));
        }

        // Menu entries come from a string array. What shows is narrowed later by the filter
        // letters set in updateMenuItems.
        MenuAdapter menuAdapter = new MenuAdapter(this, getResources().getStringArray(R.array.dashboard_menu));
        menuAdapter.setListener(new DashboardAdapterListener(this));

        drawerLayout.addDrawerListener(drawerToggle);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(menuAdapter);
        drawerList.setOnItemClickListener(new DashboardItemClickListener(this));

        batteryLevelImage = (ImageView) findViewById(R.id.battery_level);
        recordTimeView = findViewById(R.id.recordTimeTextView);

        // The title becomes a custom view, and its text view is the one updateDeviceName writes
        // to; titleView stays null if there is no action bar.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.custom_title);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            View toolbarView = actionBar.getCustomView();
            titleView = toolbarView.findViewById(R.id.titleTextView);
        }

        // One listener serves both the ride list button and its hint, so tapping either has the
        // same effect.
        View.OnClickListener rideListClickListener = new RideListHintClickListener(this);

        ImageButton rideListButton = findViewById(R.id.rideListButton);
        if (rideListButton != null)
            rideListButton.setOnClickListener(rideListClickListener);
        View rideListHint = findViewById(R.id.rideListHint);
        if (rideListHint != null)
            rideListHint.setOnClickListener(rideListClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the notification setting made in updateAll while the dashboard was in front.
        BLEService.sendNotificationChange("DashboardActivity", 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

        // Hiding the indicators and the hint, and clearing keep-screen-on, means onResume and
        // updateAll must show them again on return.
        statusIndicators.hideAll();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hideView(R.id.rideListHint);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before the refresh below, so status broadcasts sent from here
        // on are not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, statusFilter);

        updateLoginMenu();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        checkSubscription();
        applyKeepScreenOn();

        // The ride list hint is shown half a second after resume, and only when PrefsHelper
        // reports it ready.
        if (PrefsHelper.isReady(this, "pref_hint_ride_list")) {
            PowerMeterApp.getMainHandler().postDelayed(new RideListHintRunnable(this), 500);
        }

        updateRecordingState();
        updateAll();
        updateFirmwareMenuItem();
        showPendingMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putBoolean("UpdatingFirmware", updatingFirmware);
        outState.putBoolean("ZeroCalibrationInProgress", zeroCalibrationInProgress);
        outState.putBoolean("SubscriptionStatusRequested", subscriptionStatusRequested);
        outState.putBoolean("showingFTP", showingFtp);
        outState.putBoolean("showingLRBalance", showingLrBalance);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent subscriptionService = new Intent(this, SubscriptionService.class);
        // BIND_AUTO_CREATE starts the subscription service if it is not running; the result
        // arrives in DashboardServiceConnection.
        bindService(subscriptionService, subscriptionConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unbindService(subscriptionConnection);
    }

    /**
     * Click handler for the title; opens the connection screen.
     */
    public void onTitleClick(View view) {
        openConnectActivity();
    }

    /**
     * Null when the service is not bound or has no version details from the device yet.
     */
    DeviceVersionInformation getDeviceVersionInfo() {
        if (bleService != null)
            return bleService.getVersionInformation();

        return null;
    }

    /**
     * Passed to the sign-in prompt; onActivityResult uses it to resume the update flow.
     */
    static final int REQUEST_FIRMWARE_UPDATE_SELECTION = 2;

    /**
     * Checks run in a fixed order. An update already in progress reopens the update screen, and
     * with no device connected the picker runs on cached details. A battery under 10% blocks the
     * update unless the device is in its bootloader, for example 8% in normal mode shows a
     * warning. A signed-out user is asked to sign in first.
     */
    void startFirmwareUpdate() {
        if (bleService == null)
            return;
        if (updatingFirmware || bleService.isUpdating()) {
            openFirmwareUpdate();
        } else if (!bleService.isConnected()) {
            showFirmwareUpdateSelection();
        } else if (bleService.getBatteryLevel() < 10 && !BLEService.isInBootloader()) {
            showInfoSnackbar(R.string.bat_low_for_update);
        } else if (!AuthPreferences.isLoggedIn(this)) {
            LoginActivity.promptSignIn(this, REQUEST_FIRMWARE_UPDATE_SELECTION);
        } else {
            DeviceVersionInformation vei = getDeviceVersionInfo();
            // Set before the version request, so the flow counts as running while the service
            // fetches versions.
            updatingFirmware = true;

            if (vei == null) {
                showInfoSnackbar(R.string.checking_for_updates);
                // Asks the service to read versions from the device instead of showing the picker
                // now.
                sendServiceAction("com.zalletro.versions.get");
            } else {
                showFirmwareUpdateSelection();
            }
        }
    }

    /**
     * Flags drawer item 5 while the user is signed out, which also feeds the dotted menu icon.
     */
    public void updateLoginMenu() {
        ((MenuAdapter)drawerList.getAdapter()).setItemChecked(0x5, !AuthPreferences.isLoggedIn(this));
    }

    /**
     * The FTP tracker shows only when recording, the FTP20 preference (on by default) and portrait
     * orientation all hold; recording in landscape keeps it hidden.
     */
    void updateRecordingState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isRawLogging = prefs.getBoolean("raw_logging", false);
        if (isRawLogging) {
            statusIndicators.showRecording();
        } else {
            statusIndicators.hideRecording();
        }
        // Starting the transition before the visibility changes animates them.
        TransitionManager.beginDelayedTransition(trackerLayout);
        View blinkingView = findViewById(R.id.blinkingRecordingImageView);
        if (blinkingView != null) {
            blinkingView.setVisibility(isRawLogging ? View.VISIBLE : View.GONE);
        }
        boolean ftpEnabled = prefs.getBoolean("pref_ftp20_enable_2", true);
        boolean showFtp = isRawLogging && ftpEnabled;
        setFtpVisible(showFtp && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    void openPrivacyPolicy() {
        String url = getString(R.string.privacy_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * With no cached updates the flow ends here and updatingFirmware is cleared, so later taps
     * start over.
     */
    void showFirmwareUpdateSelection() {
        UpdateInfo[] updates = getUpdateInfos();

        if (updates == null || updates.length == 0) {
            updatingFirmware = false;
            showInfoSnackbar(R.string.no_applicable_updates);
            return;
        }

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("SelectFirmwareUpdateFragment");
        if (prev != null)
            transaction.remove(prev);
        // On the back stack, Back dismisses the dialog through the fragment manager.
        transaction.addToBackStack(null);

        // Create and show the dialog.
        SelectFirmwareUpdateFragment newFragment = SelectFirmwareUpdateFragment.newInstance(updates, getLastPowerMeterVersion());
        newFragment.show(transaction, "SelectFirmwareUpdateFragment");
    }
    /**
     * Opens the update screen without picking an update.
     */
    void openFirmwareUpdate() {
        openFirmwareUpdateActivity(null);
    }

    /**
     * Two buttons: the neutral one goes to the privacy policy and the positive one to login,
     * through their own listener classes.
     */
    void showSignInDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.sign_in);
        builder.setMessage(R.string.sign_in_privacy_policy);
        builder.setNeutralButton(R.string.check_it_out, new PrivacyPolicyListener(this));
        builder.setPositiveButton(R.string.yep_lets_go, new LoginRedirectListener(this));

        builder.create().show();
    }
    void openConnectActivity() {
        Intent intent = new Intent(DashboardActivity.this, ConnectActivity.class);
        startActivity(intent);
    }

    /**
     * The remembered device name shows even while disconnected; only the text colour tells whether
     * a device is connected. The searching indicator appears when a device is remembered but not
     * connected.
     */
    void updateDeviceName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String bleDeviceName = prefs.getString("BluetoothDeviceName", null);
        boolean deviceExists = isBleConnected();

        if (titleView != null) {
            if (bleDeviceName != null) {
                titleView.setText(bleDeviceName);
            } else {
                titleView.setText(R.string.title_dashboard_not_connected);
            }

            if (deviceExists)
                titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.toolStripTextColor));
            else
                titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.toolStripTextColorDark));
        }

        if (!isBleConnected() && bleDeviceName != null) {
            statusIndicators.showSearching();
        } else {
            statusIndicators.hideSearching();
        }

        // The menu icon gets a dot whenever any drawer item is flagged.
        setMenuDotted(((MenuAdapter)drawerList.getAdapter()).isAnyChecked());
    }

    /**
     * Builds the filter string in a fixed order: c connected, b backdoor enabled, a signed out, s
     * subscription supported, v device details available. For example, a connected, signed-in
     * device that supports subscriptions gives "csv".
     */
    void updateMenuItems() {
        try {
            // Build the menu filter flags from the current state
            String filter = isBleConnected() ? "c" : "";
            if (PowerMeterApp.isBackdoorEnabled()) filter += "b";
            if (!AuthPreferences.isLoggedIn(this)) filter += "a";

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            if (prefs.getBoolean("pref_last_powermeter_support_subscription", false)) {
                filter += "s";
            }

            // "v" needs a live connection or all six cached keys for the last device, the same
            // values that getUpdateInfos and getLastPowerMeterVersion read.
            if (isBleConnected() || (
                prefs.contains("pref_last_powermeter_hardware_type") &&
                prefs.contains("pref_last_powermeter_hardware_revision") &&
                prefs.contains("pref_last_powermeter_client_code") &&
                prefs.contains("pref_last_powermeter_firmware_version") &&
                prefs.contains("pref_last_powermeter_min_firmware_version_major") &&
                prefs.contains("pref_last_powermeter_min_firmware_version_minor"))) {
                filter += "v";
            }

            ((MenuAdapter)drawerList.getAdapter()).setFilter(filter);

            if (BuildFlags.ENABLED) {
                refreshSubscriptionStatus();
            }
        } catch (Exception e) {
            // Any failure while building the filter is logged and the drawer keeps its previous
            // filter.
            Log.w("DashboardActivity", "Error in updateMenuItems: " + e.getMessage());
        }
    }
    /**
     * Ignores intents without the remaining-seconds extra, so a partial broadcast does not reset
     * the countdown.
     */
    void onFtp20TimeIntent(Intent intent) {
        if (ftpTracker != null) {
            if (intent.hasExtra("com.zalletro.extra.ftp20.remaining_seconds")) {
                updateFtpRemaining(intent.getIntExtra("com.zalletro.extra.ftp20.remaining_seconds", 0));
            }
        }
    }

    /**
     * Refreshes the menu only when the flag actually changes.
     */
    void setZeroCalibrationInProgress(boolean inProgress) {
        if (zeroCalibrationInProgress != inProgress) {
            zeroCalibrationInProgress = inProgress;
            updateMenuItems();
        }
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so the other trackers do not move.
     */
    void hideView(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            TransitionManager.beginDelayedTransition(trackerLayout);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Splits total seconds into h:mm:ss. For 3725, seconds = 5, minutes = (3720 / 60) % 60 = 2 and
     * hours = (3725 - 120 - 5) / 3600 = 1, giving " 1:02:05" because %2d pads the hours with a
     * space.
     */
    void showRecordTime(int elapsedSeconds) {
        if (recordTimeView != null) {
            int seconds = elapsedSeconds;
            int hours, minutes;

            seconds %= 60;
            minutes = elapsedSeconds - seconds;
            minutes /= 60;
            minutes %= 60;

            hours = elapsedSeconds - minutes * 60 - seconds;
            hours /= 3600;
            hours %= 3600;
            recordTimeView.setText(String.format(Locale.getDefault(), "%2d:%02d:%02d", hours, minutes, seconds));
        }
    }
    /**
     * Connected with a bound service shows live values; connected without a service shows "-";
     * disconnected resets every tracker.
     */
    private void updateTrackers(boolean isConnected) {
        if (isConnected) {
            if (bleService != null) {
                if (powerTracker != null)
                    powerTracker.setValue("" + bleService.getPower());

                // Read once and shared by the cadence tracker and the balance text, which shows
                // zeros while cadence is 0.
                int cadence = bleService.getCadence();

                if (cadenceTracker != null)
                    cadenceTracker.setValue("" + cadence);
                if (pedalSmoothnessTracker != null) {
                    pedalSmoothnessTracker.setValue("" + bleService.getPedalSmoothness());
                }
                if (torqueEffectivenessTracker != null) {
                    torqueEffectivenessTracker.setValue("" + bleService.getTorqueEffectiveness());
                }

                // Balance updates only while its tracker is shown, which setLrBalanceVisible
                // controls.
                if (showingLrBalance) {
                    updateLrBalance(cadence, bleService.getBalance());
                }

                if (ftpTracker != null) {
                    updateFtpValue(bleService.getFtpEstimate(), bleService.isFtpCompleted());
                    updateFtpRemaining(bleService.getFtpRemainingSeconds());
                }
            } else {
                for (Tracker tracker : trackers)
                    tracker.setValue("-");
            }
        } else {
            for (Tracker tracker : trackers)
                tracker.resetValue();
        }
    }

    /**
     * Swaps the FTP constraint set and the tracker styles together. With FTP shown, power and
     * cadence lose their wide mode and take the powerLayouts styles; hidden, they go wide with
     * nonPowerLayouts. Failures are logged.
     */
    void setFtpVisible(boolean visible) {
        if (showingFtp != visible) {
            showingFtp = visible;
            try {
                if (trackerLayout != null) {
                    android.support.constraint.ConstraintSet set = new android.support.constraint.ConstraintSet();
                    int[][] layouts;

                    set.clone(this, visible ? R.layout.ftp_visible : R.layout.ftp_invisible);
                    set.applyTo(trackerLayout);

                    if (powerTracker != null) powerTracker.setWide(!visible);
                    if (cadenceTracker != null) cadenceTracker.setWide(!visible);

                    layouts = visible ? powerLayouts : nonPowerLayouts;

                    applyTrackerAppearance(layouts);
                }
            } catch (Exception e) {
                Log.e("DashboardActivity", e.getMessage());
            }
        }
    }
    /**
     * Rows need at least three entries; the fourth, the average style, is optional.
     */
    private void applyTrackerAppearance(int[][] layouts) {
        for (int[] layout : layouts) {
            Tracker tracker = findViewById(layout[0]);
            if (tracker != null) {
                if (layout[1] != -1)
                    tracker.setNameAppearance(layout[1]);
                if (layout[2] != -1)
                    tracker.setValueAppearance(layout[2]);
                if (layout.length >= 4 && layout[3] != -1)
                    tracker.setAverageAppearance(layout[3]);
            }
        }
    }

    /**
     * Dispatches on the adapter's item id rather than the list position, so filtering the menu
     * does not change which action runs. A failed id lookup returns without closing the drawer.
     */
    void onMenuItemSelected(int position) {
        int id;
        try {
            id = (int) ((MenuAdapter) drawerList.getAdapter()).getItemId(position);
        } catch (Exception e) {
            return;
        }
        switch (id) {
            case 1:
                openConnectActivity();
                break;
            case 2:
                // The flag is set before the request, so the menu shows calibration as running
                // straight away.
                setZeroCalibrationInProgress(true);
                BLEService.requestZeroCalibrate(this);
                break;
            case 3:
                startFirmwareUpdate();
                break;
            case 4:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 5:
                showSignInDialog();
                break;
            case 6:
                // Asks for confirmation before flight mode, since the device then needs a charger
                // to wake.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.use_charger_to_wakeup);
                builder.setPositiveButton(R.string.enter_flight_mode, new FlightModeListener(this));

                builder.setNegativeButton(R.string.stay_on, new DashboardDismissListener(this));

                builder.create().show();
                break;
            case 7:
                startActivityByName("com.zalletro.sensitivusgauge.UI.MaintenanceFeeActivity");
                break;
            case 100: // Advanced settings
                startActivity(new Intent(this, DeveloperSettingsActivity.class));
                break;
            case 101: // Power off
                sendServiceAction("com.zalletro.power.off");
                break;
            case 102: // Keep alive
                sendServiceAction("com.zalletro.power.keep_alive");
                break;
            case 200: // Maintenance fee
                startActivityByName("com.zalletro.sensitivusgauge.UI.MaintenanceFeeActivity");
                break;
            case 206: // Delete uploads
                UploadDir.deleteJsonFiles();
                break;
            case 210:
                // Open SQL Activity
                startActivityByName("com.zalletro.sensitivusgauge.UI.SQLActivity");
                break;
            default:
                // Any id not listed here is handed to menuDispatcher.
                menuDispatcher.setStatus(id);
                break;
        }
        // Closes the drawer after every handled item, including those passed to menuDispatcher.
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Delivers a command to the BLE service as an intent action through startService.
     */
    void sendServiceAction(String action) {
        Intent intent = new Intent(this, BLEService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Zero clears the text once, under a minute counts seconds, and above that counts whole
     * minutes rounded up. For example, 150 and 121 both show 3 minutes, so 121 changes nothing,
     * and 120 shows 2.
     */
    private void updateFtpRemaining(int seconds) {
        if (ftpTracker != null) {
            String text = null;
            if (seconds == 0) {
                if (lastFtp20Remaining != 0)
                    text = "";
            } else if (seconds < 60) {
                if (lastFtp20Remaining != seconds) {
                    text = getResources().getQuantityString(R.plurals.n_seconds_remaining, seconds, seconds);
                }
            } else {
                int minutes = (seconds + 59) / 60;
                // The previous value uses the same rounding, so a change is only seen when the
                // rounded minute differs.
                int lastMinutes = (lastFtp20Remaining + 59) / 60;
                if (minutes != lastMinutes) {
                    text = getResources().getQuantityString(R.plurals.n_minutes_remaining, minutes, minutes);
                }
            }

            // A null text leaves the current text as it is.
            if (text != null) {
                ftpTracker.setAverage(text);
            }

            // Stored even when the text was unchanged, so the next comparison uses the latest
            // count.
            lastFtp20Remaining = seconds;
        }
    }

    /**
     * Animates the switch between the balance constraint sets. The flag is updated before the
     * layout is applied, and failures are logged.
     */
    void setLrBalanceVisible(boolean visible) {
        if (showingLrBalance != visible) {
            try {
                showingLrBalance = visible;

                if (trackerLayout != null) {
                    TransitionManager.beginDelayedTransition(trackerLayout);
                    android.support.constraint.ConstraintSet set = new android.support.constraint.ConstraintSet();

                    set.clone(this, visible ? R.layout.lr_visible : R.layout.lr_invisible);
                    set.applyTo(trackerLayout);
                }
            } catch (Exception e) {
                Log.e("DashboardActivity", e.getMessage());
            }
        }
    }

    private void updateBatteryIcon(boolean deviceExists) {
        if (deviceExists && bleService != null) {
            batteryLevelImage.setVisibility(BLEService.isInBootloader() ? View.INVISIBLE : View.VISIBLE);
            // The battery percentage is scaled by 100 into the drawable level, for example 75%
            // becomes 7500; the icon is hidden while the device is in its bootloader.
            batteryLevelImage.setImageLevel(bleService.getBatteryLevel() * 100);
        } else {
            batteryLevelImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates only the trackers whose extras are present, leaving the rest at their last values. A
     * balance extra also reveals the balance tracker.
     */
    void onSensorIntent(Intent intent) {
        if (intent.hasExtra("LR balance"))
            setLrBalanceVisible(true);

        // Defaults to 0 when the extra is missing, in which case a balance in the same intent
        // shows as "0 - 0".
        int cadence = intent.getIntExtra("cadence", 0);

        if (powerTracker != null && intent.hasExtra("instantaneous_power")) {
            powerTracker.setValue("" + intent.getIntExtra("instantaneous_power", 0));
        }
        if (cadenceTracker != null && intent.hasExtra("cadence")) {
            cadenceTracker.setValue("" + intent.getIntExtra("cadence", 0));
        }
        if (pedalSmoothnessTracker != null && intent.hasExtra("pedal smoothness")) {
            pedalSmoothnessTracker.setValue("" + intent.getFloatExtra("pedal smoothness", 0));
        }
        if (torqueEffectivenessTracker != null && intent.hasExtra("torque effectiveness")) {
            torqueEffectivenessTracker.setValue("" + intent.getFloatExtra("torque effectiveness", 0));
        }

        if (intent.hasExtra("LR balance")) {
            updateLrBalance(cadence, intent.getIntExtra("LR balance", 0));
        }
    }

    /**
     * The view stays hidden while the named preference is true; otherwise it is animated into
     * view.
     */
    void showViewIfNotPreferred(int viewId, String preferenceName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean suppressView = prefs.getBoolean(preferenceName, false);

        if (!suppressView) {
            View view = findViewById(viewId);
            if (view != null) {
                TransitionManager.beginDelayedTransition(trackerLayout);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Swaps the navigation icon between the dotted and plain menu drawables.
     */
    void setMenuDotted(boolean isDotted) {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final int menuItemResourceId = (isDotted ? R.drawable.ic_menu_dotted : R.drawable.ic_menu_undotted);
        toolbar.setNavigationIcon(menuItemResourceId);
    }

    /**
     * The list must not be empty. The message counts every subscription, but the button applies
     * only the first; for example, three give a plural text for 3 and use subscriptions[0].
     */
    void showSubscriptionChoice(Subscription[] subscriptions) {
        String text;
        Subscription subscription = subscriptions[0];

        text = getResources().getQuantityString(R.plurals.assign_n_subscriptions,
                subscriptions.length, subscriptions.length);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.use_subscription, new SubscriptionPurchaseListener(this, subscription));

        builder.create().show();
    }

    /**
     * The extra is only a trigger; the estimate and its completion state are read from the bound
     * service, and nothing happens while it is unbound.
     */
    void onFtp20ValueIntent(Intent intent) {
        if (ftpTracker != null) {
            if (intent.hasExtra("com.zalletro.extra.ftp20.power")) {
                BLEService bleService = this.bleService;
                if (bleService != null) {
                    int ftpEstimate = bleService.getFtpEstimate();
                    updateFtpValue(ftpEstimate, bleService.isFtpCompleted());
                }
            }
        }
    }
    /**
     * While the cadence is above 0, the balance shows with its complement, e.g. 48 gives
     * "48 - 52". Otherwise it shows "0 - 0".
     */
    private void updateLrBalance(int cadence, int balance) {
        if (lrBalanceTracker != null) {
            String text;
            if (cadence > 0)
                text = String.format(Locale.getDefault(), "%d - %d", balance, 100 - balance);
            else
                text = "0 - 0";
            lrBalanceTracker.setValue(text);
        }
    }

    /**
     * An estimate made before the FTP window is complete is wrapped in parentheses, e.g. "(12)".
     */
    private void updateFtpValue(int ftpEstimate, boolean isFtpCompleted) {
        if (ftpTracker != null) {
            if (isFtpCompleted) {
                ftpTracker.setValue("" + ftpEstimate);
            } else {
                ftpTracker.setValue(String.format(Locale.getDefault(), "(%d)", ftpEstimate));
            }
        }
    }

    /**
     * A null info opens the update screen without a chosen update. updatingFirmware is cleared
     * once the activity is started, so the dashboard's own flow is over.
     */
    void openFirmwareUpdateActivity(UpdateInfo info) {
        Intent intent = new Intent(DashboardActivity.this, FirmwareUpdateActivity.class);
        if (info != null)
            intent.putExtra("com.zalletro.update_info", info);
        startActivity(intent);
        updatingFirmware = false;
    }

    @Override
    public void onUpdateSelected(DialogFragment dialog, UpdateInfo info) {
        Log.d("DashboardActivity", "Got firmware: " + info.getFileName());
        // Set here and cleared again by openFirmwareUpdateActivity, so the flag ends false after
        // the update activity starts.
        updatingFirmware = true;
        openFirmwareUpdateActivity(info);
    }

    @Override
    public void onSelectionCancelled(DialogFragment dialog) {
        Log.d("DashboardActivity", "Cancel update");
        // Ends the flow so that subscription prompts and later update attempts are allowed again.
        updatingFirmware = false;
    }
}
