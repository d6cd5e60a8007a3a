/*
 * Offers to forget the paired power meter through a confirmation dialog, handled by the dialog
 * listener.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

import com.zalletro.sensitivusgauge.R;

class ForgetPowerMeterPreferenceListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment settings;

    ForgetPowerMeterPreferenceListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Without a stored device address, the click does nothing.
        if (settings.hasDeviceAddress()) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(settings.getActivity(), R.style.AlertDialog);
            builder.setTitle(R.string.ask_forget_power_meter);
            builder.setPositiveButton(R.string.yes, new ForgetPowerMeterDialogListener(this));
            builder.create().show();
        }
        return false;
    }
}
