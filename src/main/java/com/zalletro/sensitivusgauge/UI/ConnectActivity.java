/*
 * Lets the user scan for Bluetooth LE devices and shows the results in a list whose rows mark each
 * device as connected, connecting or neither. A scan is started by sending a scan action to
 * BLEService, but only once location permission, the location service and Bluetooth are all in
 * place. A missing one instead triggers a permission request, a dialog or an enable request, and
 * the permission, location-settings and Bluetooth-enable results call scanDevices again when they
 * succeed. Scan and connection broadcasts arrive through a local receiver registered only between
 * onResume and onPause. The result list, and a flag that makes the first resume start a scan,
 * survive recreation through the saved instance state.
 */
package com.zalletro.sensitivusgauge.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SearchResultList;
import com.zalletro.sensitivusgauge.SearchResultList.ConnectionState;
import com.zalletro.sensitivusgauge.SearchResultList.SearchResult;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

import java.util.List;

public class ConnectActivity extends AppCompatActivity {

    /**
     * Backing data for the device list; restored from the saved state when there is one, otherwise
     * created empty in onCreate.
     */
    SearchResultList scanResults;
    /**
     * Built over scanResults.getResults(); after each change to scanResults it is told with
     * notifyDataSetChanged.
     */
    DeviceAdapter deviceAdapter;
    FloatingActionButton scanButton;

    /**
     * Filled once in onCreate and reused by every onResume registration of scanReceiver.
     */
    private final IntentFilter scanFilter = new IntentFilter();
    /**
     * True until the first onResume starts a scan. It is saved in the instance state, so a
     * recreated activity restores false and does not scan again by itself.
     */
    boolean initialResume = true;

    /**
     * Frame animation shown while a scan runs; toggled through setSearchingAnimation.
     */
    private ImageView searchingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both values come back after rotation or process recreation; a bundle without
        // INITIAL_RESUME yields false.
        if (savedInstanceState != null) {
            initialResume = savedInstanceState.getBoolean("INITIAL_RESUME", false);
            scanResults = savedInstanceState.getParcelable("SCAN_RESULTS");
        }

        // Also covers a saved bundle that had no SCAN_RESULTS entry, so scanResults is never null
        // once onCreate has run.
        if (scanResults == null) {
            scanResults = new SearchResultList();
        }

        setContentView(R.layout.activity_connect);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        scanButton = findViewById(R.id.scanButton);
        // Must follow the scanResults restore above, since the adapter is built over its list.
        deviceAdapter = new DeviceAdapter(this, scanResults.getResults());
        ListView deviceList = findViewById(R.id.scannedDeviceList);
        deviceList.setOnItemClickListener(itemClickListener);
        deviceList.setAdapter(deviceAdapter);

        // Only these six actions reach scanReceiver: scan start, stop and found, plus connected,
        // disconnected and permanent connect failure.
        scanFilter.addAction("com.zalletro.action.scan.start");
        scanFilter.addAction("com.zalletro.action.scan.stop");
        scanFilter.addAction("com.zalletro.action.scan.found");
        scanFilter.addAction("com.zalletro.action.connect.connected");
        scanFilter.addAction("com.zalletro.action.connect.disconnected");
        scanFilter.addAction("com.zalletro.action.connect.failed_permanent");

        searchingAnimation = findViewById(R.id.searching_animation);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("INITIAL_RESUME", initialResume);
        state.putParcelable("SCAN_RESULTS", scanResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before the first scan starts, so the receiver is already listening for the
        // broadcasts that scan produces.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, scanFilter);
        if (initialResume) {
            initialResume = false;
            scanDevices();
        }
        // A scan may still be running from before a pause or rotation; onPause turned the
        // animation off, so it is turned back on here to match.
        final BLEService service = BLEService.getInstance();
        if (service != null && service.isScanning()) {
            setSearchingAnimation(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; broadcasts sent while the activity is paused
        // are not delivered to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        setSearchingAnimation(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving the screen with Back also stops any scan in progress.
        BLEService.stopScan(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up navigation stops the scan too, the same as Back.
            NavUtils.navigateUpFromSameTask(this);
            BLEService.stopScan(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it fits the signature of a click handler; it just runs the same prerequisite
     * checks as any other scan.
     */
    public void startScan(View view) {
        scanDevices();
    }

    /**
     * Renders each SearchResult as a row with name, address and a status icon.
     */
    class DeviceAdapter extends ArrayAdapter<SearchResult> {

        /**
         * Size of the checked icon, used to pin the spinner to the same bounds; both sizes are 0
         * if the drawable cannot be loaded.
         */
        final int iconWidth;
        final int iconHeight;
        /**
         * One spinner drawable shared by every row in the Connecting state.
         */
        final AnimatedVectorDrawableCompat spinner;

        DeviceAdapter(Context context, List<SearchResult> results) {
            super(context, R.layout.device_selection, results);
            spinner = AnimatedVectorDrawableCompat.create(ConnectActivity.this, R.drawable.spinning_fat_worm);
            Drawable dr = ContextCompat.getDrawable(getContext(), R.drawable.btn_check_on);
            if (dr != null) {
                iconWidth = dr.getIntrinsicWidth();
                iconHeight = dr.getIntrinsicHeight();
            } else
                iconWidth = iconHeight = 0;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as is. A new row is a LinearLayout with device_selection
            // inflated into it, so convertView can always be cast back to LinearLayout.
            LinearLayout rowView = null;
            if (convertView == null) {
                rowView = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.device_selection, rowView, true);
            } else {
                rowView = (LinearLayout) convertView;
            }

            SearchResult res = this.getItem(position);
            TextView tv = rowView.findViewById(R.id.deviceSelectionName);
            // A device without a name is listed as "?".
            tv.setText(res.name == null ? "?" : res.name);
            tv = rowView.findViewById(R.id.deviceSelectionAddress);
            tv.setText(res.address);
            ImageView deviceIcon = rowView.findViewById(R.id.deviceSelectionIcon);
            // Connected shows the checked icon, Connecting the animated spinner, and any other
            // state the unchecked icon.
            switch (res.status) {
                case Connected:
                    deviceIcon.setImageResource(R.drawable.btn_check_on);
                    break;
                case Connecting:
                    // Min and max bounds are set to the checked icon's size so the spinner takes
                    // the same space as the check icons.
                    deviceIcon.setMinimumHeight(iconHeight);
                    deviceIcon.setMaxHeight(iconHeight);
                    deviceIcon.setMinimumWidth(iconWidth);
                    deviceIcon.setMaxWidth(iconWidth);
                    deviceIcon.setImageDrawable(spinner);
                    spinner.start();
                    break;
                default:
                    deviceIcon.setImageResource(R.drawable.btn_check_off);
                    break;
            }
            return rowView;
        }
    }

    /**
     * Field initialisers run before onCreate, so both helpers hold this activity from construction
     * on.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new DeviceClickListener(this);

    private final BroadcastReceiver scanReceiver = new ConnectReceiver(this);

    /**
     * Checks the scan prerequisites in a fixed order: location permission, then the location
     * service on API 23 and up, then Bluetooth on. Only the first missing one is handled, and the
     * scan waits for its result callback to call back in here.
     */
    void scanDevices() {
        // Null on a device without Bluetooth; the enable step is then skipped and the scan is
        // started anyway.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (ContextCompat.checkSelfPermission(ConnectActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled()) {
            Log.i("SGBLE.Connect", "Ask location enable");
            showLocationServiceDialog();
        } else if ((btAdapter != null) && !btAdapter.isEnabled()) {
            // Request code 3 is matched in onActivityResult, which rescans only if Bluetooth is on
            // by then.
            int REQUEST_ENABLE_BT = 3;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            // Permissions granted
            scanResults.clearResults();
            // The list is cleared first, and then the connected device, if any, is put back as the
            // first entry before new results arrive.
            BLEService service = BLEService.getInstance();
            if (service != null && service.isConnected()) {
                // Show the connected device as first item
                String address = service.getDeviceAddress();
                String name = service.getDeviceName();
                SearchResult connected = new SearchResult();
                connected.address = address;
                connected.name = name;
                scanResults.addResult(connected);
                // Marks the entry just added as Connected; indexOfAddress finds it by the same
                // address.
                updateDeviceState(address, true);
            }
            // Refreshes the list even when nothing was re-added, so the cleared results disappear
            // from the screen.
            deviceAdapter.notifyDataSetChanged();
            // The actual scan is run by BLEService, started with the scan action.
            Intent serviceIntent = new Intent(this, BLEService.class);
            serviceIntent.setAction("com.zalletro.Scan");
            startService(serviceIntent);
        }
    }

    /**
     * Sets a row's state: Connected if connected is true, otherwise Connecting when the address
     * equals the one saved under BluetoothDeviceAddress, else Inactive. Addresses not in the list
     * are ignored. The adapter is refreshed only when the state actually changes; for example, a
     * disconnect for the saved address shows the spinner, and for any other address the unchecked
     * icon.
     */
    void updateDeviceState(String address, boolean connected) {
        int idx = scanResults.indexOfAddress(address);
        if (idx >= 0) {
            SearchResult res = scanResults.getResult(idx);
            ConnectionState state;
            if (connected) {
                state = ConnectionState.Connected;
            } else {
                String connectingAddress;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                connectingAddress = prefs.getString("BluetoothDeviceAddress", null);
                if (connectingAddress != null && connectingAddress.equals(address)) {
                    state = ConnectionState.Connecting;
                } else {
                    state = ConnectionState.Inactive;
                }
            }
            if (res.status != state) {
                res.status = state;
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the chosen device under the same BluetoothDeviceAddress key that updateDeviceState
     * reads, plus its name. apply writes in the background, and BackupManager is told the
     * preferences changed.
     */
    void saveDevice(String address, String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BluetoothDeviceAddress", address);
        editor.putString("BluetoothDeviceName", name);
        editor.apply();
        BackupManager.dataChanged(getPackageName());
    }

    /**
     * Does nothing when the layout has no empty_list_text view; the same holds for
     * setEmptyListText.
     */
    void hideEmptyListText(){
        TextView emptyText = findViewById(R.id.empty_list_text);
        if (emptyText != null) {
            emptyText.setVisibility(View.GONE);
        }
    }

    void setEmptyListText( int resId) {
        TextView emptyText = findViewById(R.id.empty_list_text);
        if (emptyText != null) {
            emptyText.setText(resId);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The image's drawable must be an AnimationDrawable for the cast to succeed; a null drawable
     * only toggles visibility.
     */
    void setSearchingAnimation(boolean on) {
        if (searchingAnimation!=null) {
            searchingAnimation.setVisibility(on ? View.VISIBLE: View.INVISIBLE);
            AnimationDrawable anim = (AnimationDrawable) searchingAnimation.getDrawable();
            if ( anim!= null) {
                if (on) {
                    anim.start();
                }
                else {
                    anim.stop();
                }
            }
        }
    }

    /**
     * Code 2 comes from openLocationSettings and code 3 from the Bluetooth enable request. Each
     * retries scanDevices only if its prerequisite is now met, so a declined request leaves
     * scanning off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            Log.i("SGBLE.Connect", "Location source changed");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLocationEnabled()) {
                scanDevices();
            }
        } else if (requestCode == 3) {
            // Checks the adapter's real state rather than resultCode.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                scanDevices();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the runtime request made in requestLocationPermission.
        if (requestCode == 1) {
            // permissions and grantResults are parallel arrays; a scan starts only when fine
            // location is among those granted.
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        scanDevices();
                    }
                }
            }
        }
    }

    /**
     * If the system says a rationale should be shown, a dialog explains the need and offers the
     * app settings page instead of asking again; otherwise the runtime request is made with code
     * 1.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setMessage("Permission to determine your coarse location is necessary to make Bluetooth work.\nOpen settings, select permissions and enable \"Location\"");
            builder.setTitle(R.string.app_name);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, new ConnectErrorDismissListener(this));
            builder.setNeutralButton(R.string.open_settings, new AppSettingsListener(this));
            AlertDialog errorDialog = builder.create();
            errorDialog.show();
        } else {
            Log.w("SGBLE.Connect", "Request permission");
            ActivityCompat.requestPermissions(ConnectActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    private void showLocationServiceDialog() {
        // Shown when Bluetooth scanning needs the location service enabled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setMessage("The location service must be enabled to make Bluetooth scanning work.");
        builder.setTitle(R.string.app_name);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new ConnectNoticeDismissListener(this));
        builder.setNeutralButton(R.string.open_settings, new LocationSettingsListener(this));
        AlertDialog errorDialog = builder.create();
        errorDialog.show();
    }

    /**
     * Opens this app's system details page, where the permission can be granted. It is started
     * without a request code, so returning from it triggers no onActivityResult.
     */
    final void openAppSettings() {

        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.zalletro.sensitivusgauge", null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Code 2 makes onActivityResult recheck the location service and rescan when it is on.
     */
    final void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 2);
    }

    @SuppressLint("NewApi")
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= 19) { // Build.VERSION_CODES.KITKAT
            try {
                // Location is disabled when the location mode is off
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Before KitKat, location is enabled if any provider is allowed
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}
