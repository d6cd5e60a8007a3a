/*
 * Turns firmware-update broadcasts into changes on FirmwareUpdateActivity. Progress updates the
 * big status text. Completion sets Completed or Failed, refreshes the views and drops the
 * keep-screen-on flag. Sensor readings are forwarded, and an unpaired notice is shown as status.
 * Unknown or null actions are ignored.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.btsmart.SensorInput;

import java.util.Locale;

class UpdateReceiver extends BroadcastReceiver
{
    final FirmwareUpdateActivity activity;

    UpdateReceiver(FirmwareUpdateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        FirmwareUpdateActivity activity = this.activity;
        String action = intent.getAction();
        if (action == null)
        {
            return;
        }
        switch (action)
        {
            case "com.zalletro.update.progress":
                // Progress is scaled by 62/64 with integer division, so 64 shows "62 %", 32 shows
                // "31 %" and 1 shows "0 %". A missing extra shows "0 %", and "%%" prints a literal
                // percent sign.
                activity.bigStatusText.setText(String.format(Locale.getDefault(), "%d %%", (62 * intent.getIntExtra("updatestatustext", 0)) / 64));
                break;

            case "com.zalletro.update.completed":
                // Only the presence of the "success" extra counts. Its value is not read.
                if (intent.hasExtra("success"))
                {
                    activity.state = FirmwareUpdateActivity.UpdateState.Completed;
                }
                else
                {
                    activity.state = FirmwareUpdateActivity.UpdateState.Failed;
                }
                activity.updateViews();
                // The flag is cleared on both success and failure.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            case "com.zalletro.action.sensors":
                // A sensor broadcast without the "sensors" extra is dropped.
                if (intent.hasExtra("sensors"))
                {
                    SensorInput sensorInput = intent.getParcelableExtra("sensors");
                    activity.onSensorInput(sensorInput);
                }
                break;

            case "com.zalletro.unpaired":
                activity.showStatus(R.string.unpaired);
                break;
        }
    }
}
