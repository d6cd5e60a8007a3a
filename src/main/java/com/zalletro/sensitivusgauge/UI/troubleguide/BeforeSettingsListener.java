/*
 * Stores the factory settings read before zero calibration in the owner's report, as the baseline
 * the after-reading is compared with. With no report the settings are dropped.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.btsmart.FactorySettings;

class BeforeSettingsListener implements ZeroCalibrationState.SettingsListener {
    final ZeroCalibrationState owner;

    BeforeSettingsListener(ZeroCalibrationState zeroCalibrationState) {
        owner = zeroCalibrationState;
    }

    @Override
    public void onSettings(FactorySettings settings) {
        if (owner.report != null) {
            owner.report.beforeFactorySettings = settings;
        }
    }
}
