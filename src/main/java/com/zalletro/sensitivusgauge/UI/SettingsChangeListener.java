/*
 * Rewrites a preference's summary to describe the value just chosen, picking the wording by the
 * preference's key. The download-related keys also copy the new Boolean into the settings
 * fragment's fields and make the fragment re-evaluate its download preference. Every change is
 * accepted.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

import com.zalletro.sensitivusgauge.R;

import java.util.Locale;

class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

    final SettingsActivity.SettingsFragment fragment;

    SettingsChangeListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference prefscreen, Object val) {
        String key = prefscreen.getKey();
        // Keys without a case of their own fall to the default, which shows the value's string
        // form.
        switch (key) {
            case "pref_download_updates":
                // For this key, as for the other switch-style keys below, the value must be a
                // Boolean or the cast throws.
                fragment.updatesEnabled = (Boolean) val;
                if (fragment.updatesEnabled)
                    prefscreen.setSummary(R.string.download_new_firmware_updates_at_startup);
                else
                    prefscreen.setSummary(R.string.dont_download_new_firmware_updates_at_startup);
                // Runs after the field is updated, so the fragment works from the new setting; the
                // mobile-network case below follows the same order.
                fragment.updateDownloadPreference();
                break;
            case "raw_logging":
                if ((Boolean) val) {
                    prefscreen.setSummary(R.string.raw_logging_enabled);
                } else {
                    prefscreen.setSummary("");
                }
                break;
            case "BluetoothDeviceName":
            case "BluetoothDeviceAddress":
                prefscreen.setSummary((String) val);
                break;
            case "pref_allow_mobile_network":
                fragment.mobileDownloadAllowed = (Boolean) val;
                fragment.updateDownloadPreference();
                break;
            case "pref_calibrate_weight":
            case "pref_zpider_calibrate_weight":
                // The value must be a String; a value of "80", for example, gives "Using 80 kg".
                prefscreen.setSummary(String.format(
                        Locale.getDefault(), "Using %s kg", (String) val));
                break;
            case "pref_calib_max_unload_adc_variation":
                // The calibration threshold summaries below all take the entered text as is, so
                // "5" reads as "less than 5 steps" or "less than 5 Nm".
                prefscreen.setSummary(String.format(
                        Locale.getDefault(),
                        "Zpider calibrations are accepted if the ADC varies less" +
                                " than %s steps before and after calibration", (String) val));
                break;
            case "pref_calibrate_max_model_error":
                prefscreen.setSummary(String.format(
                        Locale.getDefault(),
                        "Zpider calibrations are accepted if the error is" +
                                " less than %s Nm", (String) val));
                break;
            case "pref_calib_zim_max_unload_adc_variation":
            case "pref_calib_zim_max_unload_adc_variation_2":
                prefscreen.setSummary(String.format(
                        Locale.getDefault(),
                        "Zimanox calibrations are accepted if the ADC varies less" +
                                " than %s steps before and after calibration", (String) val));
                break;
            case "pref_calib_zim_max_model_error":
                prefscreen.setSummary(String.format(
                        Locale.getDefault(),
                        "Zimanox calibrations are accepted if the error is" +
                                " less than %s Nm", (String) val));
                break;
            case "pref_calibration_arm_length":
                prefscreen.setSummary(String.format(
                        Locale.getDefault(), "Zimanox arm length is %s mm", (String) val));
                break;
            case "pref_zpider_inverse":
                // Turning the inverted range on shows a warning; turning it off clears the
                // summary.
                prefscreen.setSummary((Boolean) val ?
                        "CAUTION!!! INVERTED RANGE ALLOWED! ONLY FOR TEST USE!" : "");
                break;
            case "pref_zpider_a_correction":
                // The value is joined as text, so "-3" gives "adjusted by -3%".
                prefscreen.setSummary(
                        "Calibration A values for ZPider is adjusted by " + val + "%");
                break;
            case "pref_ftp20_keep_display_on":
                prefscreen.setSummary((Boolean) val ?
                        R.string.display_kept_on : R.string.display_will_standby);
                break;
            case "pref_ftp20_enable_2":
                if ((Boolean) val) {
                    prefscreen.setSummary("Functional Threshold Power is shown when recording data");
                } else {
                    prefscreen.setSummary("Not shown");
                }
                break;
            default:
                prefscreen.setSummary(val.toString());
                break;
        }
        // Returning true lets the preference store the new value.
        return true;
    }
}
