/*
 * Final calibration step. It goes to the owner's nextState, logging a report event, only when the
 * after-calibration zero points are out of range and the report, after-settings, version info and
 * nextState are all present. In every other case it goes to the owner's successState.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;

class ZeroPointCheckState extends GuideBase {
    final ZeroCalibrationState owner;

    ZeroPointCheckState(ZeroCalibrationState zeroCalibrationState) {
        owner = zeroCalibrationState;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        if (report != null && report.afterFactorySettings != null &&
                report.deviceVersionInformation != null &&
                owner.nextState != null &&
                ZeroCalibrationState.isZeroPointOutOfRange(report.deviceVersionInformation.hardwareType,
                        report.afterFactorySettings)) {
            report.events.add("Zero point(s) is out of range. This is likely caused by defective strain gauge.");
            context.setState(owner.nextState);
        } else {
            context.setState(owner.successState);
        }
    }
}
