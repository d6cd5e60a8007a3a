/*
 * Runs zero calibration as a chain of sub-states. Entering it switches at once to reading the
 * factory settings as a baseline. The chain then shows the please-unclick message, requests zero
 * calibration and waits for it to end, reads the settings again and checks the zero points. The
 * before and after listeners store both readings in the report, and the torque change between them
 * decides whether the report counts as fixed.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.content.IntentFilter;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.FactorySettings;
import com.zalletro.sensitivusgauge.data.TroubleReport;

public class ZeroCalibrationState extends GuideBase {
    /**
     * Page that reads the factory settings once the device is connected, requesting them from the
     * device if they are not available yet. The settings are handed to the given listener, after
     * which the next page is entered.
     */
    private static class FactorySettingsState extends ConnectWaitPage {
        private final SettingsListener settingsListener;
        private final State nextState;

        @Override
        void addFilterActions(IntentFilter filter) {
            super.addFilterActions(filter);
            // onBroadcast compares against this exact string, so the two must stay spelled
            // identically.
            filter.addAction("com.zalletro.factorysetttings.got");
        }
        @Override
        void onConnected() {
            // Cached settings are used at once and the page moves on; otherwise they are
            // requested, and the settings-got broadcast below finishes the step. With no BLE
            // service instance nothing is requested.
            if (context != null) {
                context.showTextResource(R.string.troubleguide_reading_info_from_powermeter);
                BLEService bleService = BLEService.getInstance();
                if (bleService != null) {
                    FactorySettings factorySettings = BLEService.getFactorySettings();
                    if (factorySettings != null) {
                        settingsListener.onSettings(factorySettings);
                        context.setState(nextState);
                    } else {
                        BLEService.requestFactorySettings(context.getContext());
                    }
                }
            }
        }

        private FactorySettingsState(State nextState, SettingsListener settingsListener) {
            this.nextState = nextState;
            this.settingsListener = settingsListener;
        }

        @Override
        public void onBroadcast(Intent intent) {
            super.onBroadcast(intent);

            if (context != null) {
                String action = intent.getAction();
                if ("com.zalletro.factorysetttings.got".equals(action)) {
                    FactorySettings factorySettings = BLEService.getFactorySettings();
                    if (factorySettings != null) {
                        settingsListener.onSettings(factorySettings);
                        context.setState(nextState);
                    } else {
                        // Settings still missing after the broadcast trigger another request, so
                        // the page keeps asking until they arrive.
                        BLEService.requestFactorySettings(context.getContext());
                    }
                }
            }
        }
    }

    /**
     * Torque change is the Z1 difference times the after-reading's A1 (plus B1 times the Z2
     * difference on two-zero hardware), divided by 65536. For example, A1 = 65536 and Z1 going
     * from 5000 to 5002 gives 131072 / 65536 = 2.0. The result is 0 without baseline settings or
     * version info.
     */
    static float computeTorqueDelta(TroubleReport report) {
        if (report.beforeFactorySettings != null && report.deviceVersionInformation != null) {
            final float deltaTorque;
            int deltaZ;
            switch (report.deviceVersionInformation.hardwareType) {
                case 52:
                case 73:
                case 54:
                case 55:
                    deltaZ = report.afterFactorySettings.A1 * (report.afterFactorySettings.Z1 - report.beforeFactorySettings.Z1);
                    deltaTorque = deltaZ / 65536.0f;
                    break;
                // hardware with a second zero point
                case 61:
                case 62:
                    deltaZ = report.afterFactorySettings.A1 * (report.afterFactorySettings.Z1 - report.beforeFactorySettings.Z1);
                    deltaZ += report.afterFactorySettings.B1 * (report.afterFactorySettings.Z2 - report.beforeFactorySettings.Z2);
                    deltaTorque = deltaZ / 65536.0f;
                    break;
                // Hardware types not listed here log the event and report no change.
                default:
                    report.events.addLast("Unsupported hardware. Can't calculate delta torque");
                    deltaTorque = 0;
                    break;
            }

            return deltaTorque;
        }

        return 0;
    }

    /**
     * Once connected, requests zero calibration and moves to nextState when the calibrate-end
     * broadcast arrives.
     */
    private static class CalibrationEndState extends ConnectWaitPage {
        private final State nextState;

        private CalibrationEndState(State nextState) {
            this.nextState = nextState;
        }

        @Override
        void addFilterActions(IntentFilter filter) {
            super.addFilterActions(filter);
            filter.addAction("com.zalletro.calibrate.end");
        }
        @Override
        void onConnected() {
            if (context != null) {
                context.showTextResource(R.string.troubleguide_zero_calibrating_powermeter);
                BLEService.requestZeroCalibrate(context.getContext());
            }
        }
        @Override
        public void onBroadcast(Intent intent) {
            super.onBroadcast(intent);

            if (context != null) {
                String action = intent.getAction();
                if ("com.zalletro.calibrate.end".equals(action)) {
                    context.setState(nextState);
                }
            }
        }
    }

    /**
     * Built in reverse order because each sub-state takes its successor in its constructor; a
     * successor field initialised later would still be null here.
     */
    private GuideBase zeroCheckState = new ZeroPointCheckState(this);
    private final FactorySettingsState readAfterState =
            new FactorySettingsState(zeroCheckState, new AfterSettingsListener(this));
    private final CalibrationEndState calibrateEndState = new CalibrationEndState(readAfterState);

    private final State waitUnclickState =
            new MessageState(R.string.troubleguide_please_unclick,
                    new State[]{calibrateEndState},
                    new int[]{R.string.next});

    private final FactorySettingsState readBeforeState =
            new FactorySettingsState(waitUnclickState, new BeforeSettingsListener(this));

    /**
     * Taken after calibration unless the zero points are out of range and nextState was set
     * through setNextState.
     */
    final State successState;
    State nextState;

    public ZeroCalibrationState(State successState) {
        this.successState = successState;
    }

    /**
     * Zero points must lie within 1000 to 15000 inclusive; for example Z1 = 800 is out of range.
     * Two-zero hardware checks both points, and unlisted hardware types are never out of range.
     */
    static boolean isZeroPointOutOfRange(int hardwareType, FactorySettings factorySettings) {
        switch (hardwareType) {
            case 52:
            case 73:
            case 81:
            case 91:
            case 54:
            case 55:
                return factorySettings.Z1 < 1000 || factorySettings.Z1 > 15000;

            // hardware with a second zero point
            case 61:
            case 62:
                return factorySettings.Z1 < 1000 || factorySettings.Z1 > 15000 ||
                        factorySettings.Z2 < 1000 || factorySettings.Z2 > 15000;
        }
        return false;
    }


    @Override
    public void setReport(TroubleReport report) {
        super.setReport(report);

        // readAfterState needs no report of its own because AfterSettingsListener writes through
        // this owner's report.
        this.readBeforeState.setReport(report);
        this.calibrateEndState.setReport(report);
        this.zeroCheckState.setReport(report);
    }

    public void setNextState(State nextState) {
        this.nextState = nextState;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        // This state is only an entry point: attaching hands control straight to the baseline
        // reading.
        context.setState(this.readBeforeState);
    }

    public interface SettingsListener {
        void onSettings(FactorySettings settings);
    }
}
