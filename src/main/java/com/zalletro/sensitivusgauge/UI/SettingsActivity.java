/*
 * Shows the power meter and app settings and turns clicks and changes into requests to BLEService,
 * mainly through the preference fragment. The activity handles the lifecycle: on resume it asks
 * the service only for what it lacks, and on a sign-in result it goes on with the action that
 * asked for it. The fragment keeps the preference references and the refresh methods
 * (applyUserSettings, updateSensorVisibility, the summaries) that the receivers and listeners
 * call. It also runs the seven-tap developer unlock on the main handler and follows connectivity
 * while resumed.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zalletro.sensitivusgauge.NetworkManager;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SnackbarHelper;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.BikeSensorProtocol;
import com.zalletro.sensitivusgauge.btsmart.DeviceUserSettings;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.json.UploadDir;
import com.zalletro.sensitivusgauge.license.SubscriptionService;

/**
 * Settings screen: the preferences of res/xml/preferences.xml with their listeners. It follows the
 * device through SettingsReceiver while resumed and is bound to SubscriptionService while started.
 */
public class SettingsActivity extends DelegatingPreferenceActivity {

    /**
     * Created once per activity and placed by onCreate; onResume and onActivityResult reach the
     * preferences through this field.
     */
    final SettingsFragment settingsFragment = new SettingsFragment();
    /**
     * Kept as a field so that onPause unregisters the same instance that onResume registered.
     */
    private final BroadcastReceiver receiver = new SettingsReceiver(this);
    /**
     * One object serves both bindService and unbindService, since unbinding needs the instance
     * that was bound.
     */
    private final ServiceConnection serviceConnection = new SettingsServiceConnection(this);

    /**
     * The device's user settings as the service last read or wrote them; null without a service or
     * before they are read.
     */
    static DeviceUserSettings getUserSettings() {
        BLEService service = BLEService.getInstance();
        return service != null ? service.getUserSettings() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar returns null when the theme has no action bar, and then no up arrow
        // is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // replace swaps out any fragment already in the content view, including one restored after
        // recreation, so the field always names the fragment on screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and only closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running, and the binding lasts until
        // onStop.
        bindService(new Intent(this, SubscriptionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the bind in onStart, because unbinding a connection that is not bound
        // throws.
        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A broadcast whose action is not listed here never reaches the receiver, so a new event
        // that should refresh the screen needs its action added.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalletro.action.connect.connected");
        filter.addAction("com.zalletro.action.connect.disconnected");
        filter.addAction("com.zalletro.usersettings.changed");
        filter.addAction("com.zalletro.update.infochanged");
        filter.addAction("com.zalletro.backdoor.enabled");
        filter.addAction("com.zalletro.upload.created");
        filter.addAction("com.zalletro.upload.completed");
        filter.addAction("com.zalletro.processing.completed");
        filter.addAction("com.zalletro.signed_in");
        filter.addAction("com.zalletro.signed_out");
        filter.addAction("com.zalletro.firmware.downloaded");
        filter.addAction("com.zalletro.subscripotionstatus.changed");
        // Local broadcasts stay inside the app and are delivered on the main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        BLEService service = BLEService.getInstance();
        // Only while connected: settings are requested only if the service has none cached, and
        // subscription status only if onCreate kept that preference.
        if (service != null && service.isConnected()) {
            if (service.getUserSettings() == null) {
                requestUserSettings();
            }
            if (settingsFragment.hasSubscriptionPref()) {
                BLEService.requestSubscriptionStatus(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are missed, so the requests in onResume and the fragment's
        // own refreshes must cover whatever changed meanwhile.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Code 1 comes back from the sign-in asked for by recording, code 2 from the one asked for by
     * troubleshooting; each goes on with what was asked for once signed in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request and result code, cancel included, so the account title always
        // matches the stored sign-in state.
        settingsFragment.updateAccountSummary();
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // setChecked does not call the change listener, so ticking the box here does not
                // start the sign-in check again.
                settingsFragment.setRawLoggingChecked(true);
            } else if (requestCode == 2) {
                startActivity(new Intent(this, TroubleShootingActivity.class));
                // Settings is finished so that Back from troubleshooting skips past it.
                finish();
            }
        }
    }

    void requestUserSettings() {
        // Sent as a start command with an action instead of through a binding; nothing is returned
        // here.
        Intent intent = new Intent(this, BLEService.class);
        intent.setAction("com.zalletro.usersettings.get");
        startService(intent);
    }

    void requestVersions() {
        BLEService.requestVersions(this);
    }

    void showMessage(int resId) {
        // Anchored to the content view, which holds the fragment's list.
        SnackbarHelper.makeSnackbar(findViewById(android.R.id.content), resId, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The preferences and what they show.
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Seven taps on the firmware preference, each within a second of the one before, unlock
         * the developer items. A pause returns the count to Wait.
         */
        enum BackdoorState {
            Wait,
            Tapping
        }

        /**
         * Compared with >=, so the seventh tap unlocks, and taps one to six each re-arm the
         * one-second timeout.
         */
        static final int BACKDOOR_TAPS = 7;

        /**
         * Every key must exist in preferences.xml, because onCreate calls methods on each
         * findPreference result without a null check.
         */
        private static final String[] CHANGE_KEYS = {"BluetoothDeviceName", "BluetoothDeviceAddress",
                "pref_download_updates", "pref_allow_mobile_network", "pref_ftp20_enable_2",
                "pref_ftp20_keep_display_on", "pref_calibrate_weight", "pref_zpider_calibrate_weight",
                "pref_calib_max_unload_adc_variation", "pref_calibrate_max_model_error",
                "pref_calib_zim_max_unload_adc_variation", "pref_calib_zim_max_unload_adc_variation_2",
                "pref_calib_zim_max_model_error", "pref_calibration_arm_length", "pref_zpider_inverse",
                "pref_zpider_a_correction"};

        /**
         * backdoorTaps is reset only when a tap arrives in Wait, so its value means something only
         * while Tapping.
         */
        BackdoorState backdoorState = BackdoorState.Wait;
        private int backdoorTaps;
        /**
         * Posted on the main handler after each tap short of the count, and removed by the next
         * tap and by onPause.
         */
        private final Runnable backdoorTimeout = new SettingsWaitRunnable(this);

        /**
         * Both start false, which keeps the check-now preference disabled until they are assigned.
         */
        boolean updatesEnabled;
        boolean mobileDownloadAllowed;
        /**
         * Null until setSubscriptionService; until then a known status shows the refreshing text
         * instead of the licence text.
         */
        SubscriptionService subscriptionService;
        Preference devicePref;
        Preference deviceNamePref;
        private Preference deviceCategory;
        private Preference calibrationCategory;
        private Preference subscriptionPref;
        private NumberPickerPreference trimPref;
        private CheckBoxPreference antennaPref;
        private ListPreference averagingPref;
        /**
         * Registered with the activity rather than LocalBroadcastManager, because connectivity
         * changes come from the system.
         */
        private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every findPreference below depends on the XML being loaded first.
            addPreferencesFromResource(R.xml.preferences);

            devicePref = findPreference("BluetoothDeviceAddress");
            deviceNamePref = findPreference("BluetoothDeviceName");
            deviceCategory = findPreference("pref_category_device");
            calibrationCategory = findPreference("pref_category_calibration");
            subscriptionPref = findPreference("pref_subscription");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The default is false, so without a stored flag the preference goes; nulling the
            // field is what all later subscription code tests.
            if (!prefs.getBoolean("pref_last_powermeter_support_subscription", false)) {
                getPreferenceScreen().removePreference(subscriptionPref);
                subscriptionPref = null;
            }

            // Each listener is also run once with the stored value, so the summaries start right.
            SettingsChangeListener changeListener = new SettingsChangeListener(this);
            for (String key : CHANGE_KEYS) {
                Preference preference = findPreference(key);
                preference.setOnPreferenceChangeListener(changeListener);
                // A key never stored gives null, so its listener is skipped and the summary from
                // the XML stays.
                Object value = prefs.getAll().get(key);
                if (value != null) {
                    changeListener.onPreferenceChange(preference, value);
                }
            }

            // Held here: the device category leaves the screen while disconnected.
            trimPref = (NumberPickerPreference) findPreference("power_trim");
            antennaPref = (CheckBoxPreference) findPreference("antenna_right");
            averagingPref = (ListPreference) findPreference("pref_sensor_averaging");
            // One listener instance is shared by the three device preferences.
            Preference.OnPreferenceChangeListener deviceListener = new SettingsPreferenceChangeListener(this);
            trimPref.setOnPreferenceChangeListener(deviceListener);
            antennaPref.setOnPreferenceChangeListener(deviceListener);
            averagingPref.setOnPreferenceChangeListener(deviceListener);
            // onActivityResult ticks this box after a successful sign-in with request code 1.
            findPreference("raw_logging").setOnPreferenceChangeListener(new RawDataPreferenceChangeListener(this));

            findPreference("pref_firmware_version").setOnPreferenceClickListener(new SettingsActionClickListener(this));
            findPreference("pref_forget_power_meter").setOnPreferenceClickListener(new ForgetPowerMeterPreferenceListener(this));
            findPreference("pref_check_updates_now").setOnPreferenceClickListener(new SettingsOptionClickListener(this));
            findPreference("pref_upload_now").setOnPreferenceClickListener(new UploadFilesPreferenceListener(this));
            findPreference("pref_delete_log_files").setOnPreferenceClickListener(new DeleteLogFilesPreferenceListener(this));
            findPreference("pref_account").setOnPreferenceClickListener(new SignOutPreferenceListener(this));
            findPreference("pref_troubleshooting").setOnPreferenceClickListener(new TroubleShootingPreferenceListener(this));
            findPreference("pref_privacy_policy").setOnPreferenceClickListener(new SettingsPreferenceClickListener(this));
            Preference hints = findPreference("pref_show_hints");
            hints.setOnPreferenceClickListener(new ShowHintsClickListener(this, hints));
            // Attached only when the preference survived the removal above.
            if (subscriptionPref != null) {
                subscriptionPref.setOnPreferenceClickListener(new SubscriptionCancelClickListener(this));
            }

            BLEService service = BLEService.getInstance();
            // Filled from what the service already holds, so values appear without waiting for a
            // broadcast; with no service both show their disconnected state.
            applyUserSettings(getUserSettings());
            applyVersionInformation(service != null ? service.getVersionInformation() : null);
            updateSensorVisibility();
            updateUploadSummary();
            updateAccountSummary();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered again on each resume; the check right after covers changes missed while
            // paused.
            getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateDownloadPreference();
            updateSubscriptionStatus(BLEService.getConnectionStatus());
        }

        @Override
        public void onPause() {
            super.onPause();
            getActivity().unregisterReceiver(connectivityReceiver);
            // The pending timeout is cancelled but state and count are kept, so a tap after
            // returning carries on in Tapping from the old count.
            PowerMeterApp.getMainHandler().removeCallbacks(backdoorTimeout);
        }

        boolean hasSubscriptionPref() {
            return subscriptionPref != null;
        }

        boolean hasDeviceAddress() {
            // True once an address is stored, whether or not the device is connected.
            return PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("BluetoothDeviceAddress", null) != null;
        }

        SubscriptionService getSubscriptionService() {
            return subscriptionService;
        }

        void setSubscriptionService(SubscriptionService service) {
            subscriptionService = service;
            // Refreshed at once, so the summary moves from the refreshing text to the licence text
            // as soon as the service arrives.
            updateSubscriptionStatus(BLEService.getConnectionStatus());
        }

        void advanceBackdoor() {
            // Each tap cancels the previous timeout, so only the latest one-second window counts;
            // for taps at 0, 0.5 and 1.2 s the count reaches 3, while a gap over a second lets the
            // timeout fire first.
            PowerMeterApp.getMainHandler().removeCallbacks(backdoorTimeout);
            if (backdoorState == BackdoorState.Wait) {
                backdoorState = BackdoorState.Tapping;
                backdoorTaps = 0;
            }
            // Pre-increment: the first tap from Wait makes the count 1, and the seventh makes 7,
            // unlocks and posts no timeout.
            if (++backdoorTaps >= BACKDOOR_TAPS) {
                backdoorState = BackdoorState.Wait;
                PowerMeterApp.enableBackdoor();
            } else {
                PowerMeterApp.getMainHandler().postDelayed(backdoorTimeout, 1000);
            }
        }

        /**
         * Null, while disconnected or before the device answered, leaves the device settings
         * disabled.
         */
        void applyUserSettings(DeviceUserSettings settings) {
            boolean known = settings != null;
            trimPref.setEnabled(known);
            antennaPref.setEnabled(known);
            averagingPref.setEnabled(known);
            if (known) {
                // The same int-cast offset sets both the picker and its summary text.
                trimPref.setCurrentValue((int) settings.offset);
                trimPref.setSummary(String.valueOf((int) settings.offset));
                // Bit 0 of mode drives the right-antenna box: mode 5 (binary 101) checks it and
                // mode 4 clears it.
                antennaPref.setChecked((settings.mode & 1) != 0);
                // The list value is the averaging number as a string, so it selects only an entry
                // whose value string matches exactly.
                averagingPref.setValue(String.valueOf(settings.sensorAveraging));
                averagingPref.setSummary(String.valueOf(settings.sensorAveraging));
            }
        }

        void applyVersionInformation(DeviceVersionInformation information) {
            Preference firmware = findPreference("pref_firmware_version");
            if (information == null) {
                firmware.setSummary(R.string.not_connected);
            } else {
                // Hardware name, revision, application version and bootloader version fill the
                // format arguments in that order.
                firmware.setSummary(getString(R.string.firmware_summary, information.getHardwareName(),
                        information.hardwareRevision, String.valueOf(information.applicationVersion),
                        String.valueOf(information.bootloaderVersion)));
            }
        }

        /**
         * The device settings show while a power meter is connected, the calibration settings once
         * the developer items are unlocked.
         */
        void updateSensorVisibility() {
            BLEService service = BLEService.getInstance();
            // Both categories are recomputed on every call, from connection state and from the
            // unlock flag.
            show(deviceCategory, service != null && service.isConnected());
            show(calibrationCategory, PowerMeterApp.isBackdoorEnabled());
        }

        /**
         * Works on the top-level screen only, so the categories must be its direct children.
         */
        private void show(Preference preference, boolean shown) {
            if (shown) {
                getPreferenceScreen().addPreference(preference);
            } else {
                getPreferenceScreen().removePreference(preference);
            }
        }

        void updateSubscriptionStatus(BikeSensorProtocol.TripStatus status) {
            if (subscriptionPref != null) {
                // Three cases: with status and service the licence text, with status but no
                // service the refreshing text, and with no status an empty summary.
                if (status != null && subscriptionService != null) {
                    subscriptionPref.setSummary(subscriptionService.getLicenceStatusText(status));
                } else {
                    subscriptionPref.setSummary(status == null ? "" : getString(R.string.refreshing));
                }
            }
        }

        void updateUploadSummary() {
            // The plural resource picks its form by count, so 1 gives the singular text and 3 the
            // plural, each with the number filled in.
            int pending = UploadDir.countPending();
            findPreference("pref_upload_now").setSummary(
                    getResources().getQuantityString(R.plurals.uploads_pending, pending, pending));
        }

        void updateAccountSummary() {
            Preference account = findPreference("pref_account");
            Context context = getActivity();
            // A signed-in account shows its email, or the user name when no email is stored.
            if (AuthPreferences.isLoggedIn(context)) {
                String email = AuthPreferences.getEmail(context);
                account.setTitle(R.string.pref_account);
                account.setSummary(getString(R.string.signed_in_as, email != null ? email : AuthPreferences.getUserName(context)));
            } else {
                account.setTitle(R.string.sign_in);
                account.setSummary("");
            }
        }

        /**
         * Checking now needs downloads on and a network they may use.
         */
        void updateDownloadPreference() {
            NetworkManager network = NetworkManager.getInstance();
            // A missing NetworkManager counts as unusable; on a metered network with mobile
            // downloads off usable is false, while on an unmetered one the flag does not matter.
            boolean usable = network != null && network.isConnected() && (mobileDownloadAllowed || !network.isMetered());
            findPreference("pref_check_updates_now").setEnabled(updatesEnabled && usable);
        }

        void openUrl(Preference preference) {
            // The summary text is used as the address, so the preference must show a full URL as
            // its summary.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(preference.getSummary()))));
        }

        /**
         * Cast to a checkbox, so raw_logging must be declared as one in the XML.
         */
        void setRawLoggingChecked(boolean checked) {
            ((CheckBoxPreference) findPreference("raw_logging")).setChecked(checked);
        }
    }
}
