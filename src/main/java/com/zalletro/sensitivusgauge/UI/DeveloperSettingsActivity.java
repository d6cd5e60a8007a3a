package com.zalletro.sensitivusgauge.UI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.zalletro.sensitivusgauge.BroadcastFragment;
import com.zalletro.sensitivusgauge.Marker;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

/**
 * A pager of developer pages. Clicks go to the current clickHandler.
 */
public class DeveloperSettingsActivity extends FragmentActivity implements Marker {
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager pager;

    DeveloperSettingsPagerAdapter pagerAdapter;
    /**
     * This is null until a page listener sets it. Clicks that arrive meanwhile are dropped.
     */
    BroadcastFragment clickHandler;
    boolean bluetoothRequested;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        pagerAdapter = new DeveloperSettingsPagerAdapter(getSupportFragmentManager(), this.getResources());
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageListener);
    }

    public void onFragmentClick(View view) {
        if (clickHandler!=null) {
            clickHandler.onFragmentClick(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (clickHandler != null) {
            // The handler is deactivated on pause; onResume activates the shown page again.
            clickHandler.setActive(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = null;
        if (bluetoothManager != null) {
            btAdapter = bluetoothManager.getAdapter();
        }
        // Asks once to enable Bluetooth, so a user who declines is not asked again on the resume
        // that follows. Code 0 has no result handling here.
        if ((btAdapter != null) && !btAdapter.isEnabled() && !bluetoothRequested) {
            bluetoothRequested = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
        }
        // The page shown, the first one included, takes the clicks once the pager has laid it out.
        pager.post(() -> pageListener.onPageSelected(pager.getCurrentItem()));
    }

    public void startScan(View view) {
        // Unlike ConnectActivity.scanDevices, no permission, location or Bluetooth checks happen
        // before the scan starts.
        Intent serviceIntent = new Intent(this, BLEService.class);
        serviceIntent.setAction("com.zalletro.Scan");
        startService(serviceIntent);
    }

    public void zeroCalibrate(View view) {
        BLEService.requestZeroCalibrate(this);
    }


    ViewPager.OnPageChangeListener pageListener = new DeveloperPageListener(this);
}
