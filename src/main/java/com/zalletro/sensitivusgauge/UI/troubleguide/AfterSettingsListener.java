/*
 * Stores the factory settings read after zero calibration in the owner's report. It logs the
 * torque change computed against the earlier reading, and marks the report fixed when that change
 * exceeds 0.5 Nm in either direction.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.btsmart.FactorySettings;

import java.util.Locale;

class AfterSettingsListener implements ZeroCalibrationState.SettingsListener {
    final ZeroCalibrationState owner;

    AfterSettingsListener(ZeroCalibrationState zeroCalibrationState) {
        owner = zeroCalibrationState;
    }

    @Override
    public void onSettings(FactorySettings settings) {
        // Without a report, the settings and the torque change are not recorded.
        if (owner.report != null) {
            owner.report.afterFactorySettings = settings;
            float deltaTorque = ZeroCalibrationState.computeTorqueDelta(owner.report);
            owner.report.events.add(String.format(Locale.getDefault(),
                    "Zero calibration changed %.1f Nm", deltaTorque));
            if (Math.abs(deltaTorque) > 0.5) {
                owner.report.fixedSomething = true;
            }
        }
    }
}
