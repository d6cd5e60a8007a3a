/*
 * Shows live sensor readings and the zero calibration button state, mostly driven by local
 * broadcasts handled in onBroadcast. The constructor adds the actions to the inherited filter,
 * onCreateView binds the views, onActivated blanks them, and each sensors broadcast fills them.
 * Gauge values are paired with the latest array from the separate deviation broadcast, which is
 * kept in the deviation field. Calibration and logging broadcasts toggle the button or show a
 * Toast or Snackbar. onResume and onPause send a notification change under the key SensorFragment,
 * with 5 and 0 respectively.
 */
package com.zalletro.sensitivusgauge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.SensorInput;

import java.util.Locale;

public class SensorFragment extends BroadcastFragment {

    Button zeroCalibButton;

    TextView batteryText;
    TextView gauge1Text;
    TextView gauge2Text;
    TextView gauge3Text;
    TextView gauge4Text;
    TextView gaugeRefText;
    TextView torqueText;
    TextView xAccelText;
    TextView yAccelText;
    TextView zAccelText;
    TextView temperatureText;

    /**
     * Indexes 0 to 3 hold gauges 1 to 4. It is null until a deviation broadcast arrives, and is
     * reset on disconnect and in onResume.
     */
    float deviation[] = null;

    /**
     * The eight actions here are exactly those onBroadcast branches on: connection, sensors,
     * calibration begin and end, logging start and stop, and deviation.
     */
    public SensorFragment() {
        filter.addAction("com.zalletro.action.connect.connected");
        filter.addAction("com.zalletro.action.connect.disconnected");
        filter.addAction("com.zalletro.action.sensors");
        filter.addAction("com.zalletro.calibrate.begin");
        filter.addAction("com.zalletro.calibrate.end");
        filter.addAction("com.zalletro.logging.started");
        filter.addAction("com.zalletro.logging.stopped");
        filter.addAction("com.zalletro.action.sensors.deviation");
    }

    public static SensorFragment newInstance() {
        return new SensorFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        BLEService.sendNotificationChange("SensorFragment", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so gauges show (0.0) after resuming until a new deviation broadcast arrives.
        deviation = null;
        BLEService.sendNotificationChange("SensorFragment", 5);
    }

    @Override
    void onActivated() {
        // Reads the service singleton directly because no connection broadcast may have arrived
        // yet. A null instance counts as disconnected.
        BLEService service = BLEService.getInstance();
        boolean connected = service != null && service.isConnected();

        zeroCalibButton.setEnabled(connected);

        // Blanking every reading keeps values from an earlier activation from lingering until the
        // next sensors broadcast.
        batteryText.setText("");
        gauge1Text.setText("");
        gauge2Text.setText("");
        gauge3Text.setText("");
        gauge4Text.setText("");
        gaugeRefText.setText("");
        torqueText.setText("");
        xAccelText.setText("");
        yAccelText.setText("");
        zAccelText.setText("");
        temperatureText.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(com.zalletro.sensitivusgauge.R.layout.fragment_sensor, container, false);

        // onActivated and onBroadcast use these fields without null checks, so each id must exist
        // in fragment_sensor.
        zeroCalibButton = (Button) view.findViewById(com.zalletro.sensitivusgauge.R.id.zero_calib_button);

        batteryText = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.battery_text);
        gauge1Text = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.gauge_1_text);
        gauge2Text = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.gauge_2_text);
        gauge3Text = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.gauge_3_text);
        gauge4Text = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.gauge_4_text);
        gaugeRefText = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.gauge_ref_text);
        torqueText = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.torque_text);
        xAccelText = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.x_accelerometer_text);
        yAccelText = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.y_accelerometer_text);
        zAccelText = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.z_accelerometer_text);
        temperatureText = (TextView) view.findViewById(com.zalletro.sensitivusgauge.R.id.temperature_text);

        return view;
    }

    /**
     * Locale.ENGLISH keeps a dot as the decimal separator. For example, value 1234 with deviation
     * 0.5 gives "1234 (0.5)".
     */
    String formatReading(short value, float deviation) {
        return String.format(Locale.ENGLISH, "%1$d (%2$.1f)", value, deviation);
    }

    @Override
    protected void onBroadcast(Context context, Intent intent) {
        super.onBroadcast(context, intent);

        // Returns before any view field is touched unless isAdded() holds.
        if (!isAdded())
            return;

        String action = intent.getAction();
        if ("com.zalletro.action.connect.connected".equals(action)) {
            zeroCalibButton.setEnabled(true);
        } else if ("com.zalletro.action.connect.disconnected".equals(action)) {
            zeroCalibButton.setEnabled(false);
            // Dropped so readings after a reconnect show 0.0 until fresh deviations arrive.
            deviation = null;
        } else if ("com.zalletro.action.sensors".equals(action)) {
            // A sensors broadcast without the sensors extra changes nothing on screen.
            if (intent.hasExtra("sensors")) {
                SensorInput input = intent.getParcelableExtra("sensors");
                batteryText.setText(getString(com.zalletro.sensitivusgauge.R.string.mv_reading, input.battery));
                // Each index is checked against the length, so a null or short array shows 0.0.
                // For example, a two-element array fills gauges 1 and 2 and shows (0.0) for gauges
                // 3 and 4.
                gauge1Text.setText(formatReading(input.gauge1, (deviation != null && deviation.length > 0) ? deviation[0] : 0));
                gauge2Text.setText(formatReading(input.gauge2, (deviation != null && deviation.length > 1) ? deviation[1] : 0));
                gauge3Text.setText(formatReading(input.gauge3, (deviation != null && deviation.length > 2) ? deviation[2] : 0));
                gauge4Text.setText(formatReading(input.gauge4, (deviation != null && deviation.length > 3) ? deviation[3] : 0));
                // These raw counts use the default locale, unlike formatReading.
                gaugeRefText.setText(String.format(Locale.getDefault(), "%d", input.gaugeRef));
                torqueText.setText(getString(com.zalletro.sensitivusgauge.R.string.torque_reading, input.torque));
                xAccelText.setText(String.format(Locale.getDefault(), "%d", input.accelX));
                yAccelText.setText(String.format(Locale.getDefault(), "%d", input.accelY));
                zAccelText.setText(String.format(Locale.getDefault(), "%d", input.accelZ));
                // Byte.MIN_VALUE is treated as no temperature and shown as "--".
                if (input.temperature == Byte.MIN_VALUE)
                    temperatureText.setText("--");
                else
                    temperatureText.setText(getString(com.zalletro.sensitivusgauge.R.string.temperature_value, input.temperature));
            }
        } else if ("com.zalletro.calibrate.begin".equals(action)) {
            zeroCalibButton.setEnabled(false);
        } else if ("com.zalletro.calibrate.end".equals(action)) {
            // The button is re-enabled only if the service is still connected, so a disconnect
            // during calibration leaves it off.
            BLEService service = BLEService.getInstance();
            if (service != null && service.isConnected())
                zeroCalibButton.setEnabled(true);

            String text;
            // A missing zerosuccess extra counts as a failure.
            if (intent.getBooleanExtra("zerosuccess", false))
                text = getString(com.zalletro.sensitivusgauge.R.string.zero_cal_complete);
            else
                text = getString(com.zalletro.sensitivusgauge.R.string.zero_cal_failed);
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        } else if ("com.zalletro.logging.started".equals(action)) {
            String filename = intent.getStringExtra("com.zalletro.extra.filename");
            // Duration 0 equals Snackbar.LENGTH_LONG. A missing filename extra is printed as
            // "Opened null".
            SnackbarHelper.makeSnackbar(getActivity().findViewById(
                    com.zalletro.sensitivusgauge.R.id.sensorFragmentLayout),
                    "Opened " + filename, 0).show();
        } else if ("com.zalletro.logging.stopped".equals(action)) {
            SnackbarHelper.makeSnackbar(getActivity().findViewById(
                    com.zalletro.sensitivusgauge.R.id.sensorFragmentLayout),
                    "Stopped logging data", 0).show();
        } else if ("com.zalletro.action.sensors.deviation".equals(action)) {
            // Replaces the whole array. A missing extra gives null, which the sensors branch shows
            // as 0.0 for every gauge.
            deviation = intent.getFloatArrayExtra("com.zalletro.extra.deviation");
        }
    }
}
