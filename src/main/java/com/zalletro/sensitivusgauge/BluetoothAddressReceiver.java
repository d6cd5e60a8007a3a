/*
 * Keeps the saved Bluetooth device address in step with the device that actually connected. On the
 * connected broadcast it reads the address extra and compares it with the "BluetoothDeviceAddress"
 * preference. When the two differ, it logs both values and overwrites the preference.
 */
package com.zalletro.sensitivusgauge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

class BluetoothAddressReceiver extends BroadcastReceiver {
  final PowerMeterApp app;

  BluetoothAddressReceiver(PowerMeterApp app) {
    this.app = app;
  }

  @Override
  public void onReceive(final Context context, Intent intent) {
    final String action = intent.getAction();
    if ("com.zalletro.action.connect.connected".equals(action)) {
      String address = intent.getStringExtra("BTLE_ADDRESS");
      SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(PowerMeterApp.appContext);

      if (address != null && prefs != null) {
        String savedAddress = prefs.getString("BluetoothDeviceAddress", null);

        // Only an address that is already saved and different gets replaced; if nothing is saved
        // yet, or the addresses match, nothing is written.
        if (savedAddress != null && !address.equals(savedAddress)) {
            Log.w("App", "Address mismatch: " + savedAddress + " " + address);
            SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(app).edit();
            editor.putString("BluetoothDeviceAddress", address);
            editor.apply();
        }
      }
    }
  }
}
