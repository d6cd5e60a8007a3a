/*
 * Turns edits of three device settings into a service command. It clones the BLE service's current
 * user settings, changes one field and sends the copy to the BLE service with the
 * set-user-settings action. Nothing is sent when no user settings are known yet.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Intent;
import android.preference.Preference;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.DeviceUserSettings;

class SettingsPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsActivity.SettingsFragment settings;

    SettingsPreferenceChangeListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String k = preference.getKey();
        if ("power_trim".equals(k)) {
            // When this returns null, the edit is dropped without any feedback.
            DeviceUserSettings ds = SettingsActivity.getUserSettings();
            if (ds != null) {
                ds = ds.clone();    // Work on a copy, not on the service's instance.
                // The new value must be an Integer here, or the cast throws.
                ds.offset = (int)newValue;
                Intent intent = new Intent(settings.getActivity(), BLEService.class);
                intent.setAction("com.zalletro.usersettings.set");
                intent.putExtra("com.zalletro.extra.usersettings", ds);
                settings.getActivity().startService(intent);
            }
        } else if ("antenna_right".equals(k)) {
            DeviceUserSettings ds = SettingsActivity.getUserSettings();
            if (ds != null) {
                ds = ds.clone();    // Work on a copy, not on the service's instance.
                // Bit 0 of the mode selects the right antenna.
                if ((boolean) newValue)
                    ds.mode |= 1;
                else
                    ds.mode &= ~1;
                Intent intent = new Intent(settings.getActivity(), BLEService.class);
                intent.setAction("com.zalletro.usersettings.set");
                intent.putExtra("com.zalletro.extra.usersettings", ds);
                settings.getActivity().startService(intent);
            }
        } else if ("pref_sensor_averaging".equals(k)) {

            DeviceUserSettings ds = SettingsActivity.getUserSettings();
            if (ds != null && newValue instanceof String) {
                ds = ds.clone();    // Work on a copy, not on the service's instance.

                // A non-numeric string throws NumberFormatException.
                int i = Integer.parseInt((String)newValue);
                // Only 1 to 127 fits a positive signed byte: "16" is sent, while "0" or "200" is
                // ignored.
                if (i > 0 && i < 128) {
                    ds.sensorAveraging = (byte) i;

                    Intent intent = new Intent(settings.getActivity(), BLEService.class);
                    intent.setAction("com.zalletro.usersettings.set");
                    intent.putExtra("com.zalletro.extra.usersettings", ds);
                    settings.getActivity().startService(intent);
                }
            }
        }


        // Returning false stops Android from storing the new value, so the preference keeps its
        // old value and only the service receives the change.
        return false;
    }
}
