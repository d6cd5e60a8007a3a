/*
 * On confirmation, wipes the remembered power meter from shared preferences, blanks its summaries
 * on the settings screen and asks the BLE service to disconnect.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalletro.sensitivusgauge.btsmart.BLEService;

class ForgetPowerMeterDialogListener implements DialogInterface.OnClickListener {
    final ForgetPowerMeterPreferenceListener owner;

    ForgetPowerMeterDialogListener(ForgetPowerMeterPreferenceListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(owner.settings.getActivity()).edit();
        // In Android preferences, putting a null string has the same effect as removing the key.
        editor.putString("BluetoothDeviceAddress", null);
        editor.putString("BluetoothDeviceName", null);
        // The support flag is stored as false, not removed, so reads see an explicit false.
        editor.putBoolean("pref_last_powermeter_support_subscription", false);
        editor.remove("pref_last_powermeter_hardware_revision");
        editor.remove("pref_last_powermeter_firmware_version");
        editor.remove("pref_last_powermeter_min_firmware_version_major");
        editor.remove("pref_last_powermeter_min_firmware_version_minor");
        // Written asynchronously; the summaries and disconnect below do not wait for the write.
        editor.apply();

        owner.settings.devicePref.setSummary("");
        owner.settings.deviceNamePref.setSummary("");

        // Disconnect comes last, after the stored address has been cleared.
        BLEService.requestDisconnect(owner.settings.getActivity());
    }
}
