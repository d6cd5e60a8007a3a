/*
 * Broadcast receiver that updates ConnectActivity's device list and scan controls from scan and
 * connection broadcasts. onReceive first maps the action string to a state code from 0 to 5, then
 * switches on that code. Scan start and stop toggle the scan button, the searching animation and
 * the empty-list text. Found and connected events add a SearchResult to activity.scanResults
 * unless its address is already listed, and connected or disconnected events set that row's state
 * through updateDeviceState. A permanent failure shows an indefinite snackbar with an OK action.
 */
package com.zalletro.sensitivusgauge.UI;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SearchResultList;
import com.zalletro.sensitivusgauge.SnackbarHelper;

class ConnectReceiver extends BroadcastReceiver {
    final ConnectActivity activity;

    ConnectReceiver(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 matches no case of the second switch, so an unknown action does nothing.
        int state = -1;
        String action = intent.getAction();

        // Switching on a null String throws NullPointerException, so broadcasts without an action
        // are dropped first.
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.zalletro.action.scan.start": state = 0; break;
            case "com.zalletro.action.scan.stop": state = 1; break;
            case "com.zalletro.action.scan.found": state = 2; break;
            case "com.zalletro.action.connect.connected": state = 3; break;
            case "com.zalletro.action.connect.disconnected": state = 4; break;
            case "com.zalletro.action.connect.failed_permanent": state = 5; break;
        }

        switch (state) {
            case 0:
                activity.scanButton.setEnabled(false);
                activity.setSearchingAnimation(true);
                activity.hideEmptyListText();
                break;

            case 1:
                activity.scanButton.setEnabled(true);

                // The no-power-meter text appears only if the list is still empty when the scan
                // stops.
                if (activity.scanResults.isEmpty()) {
                    activity.setEmptyListText(R.string.no_power_meter_found);
                }

                activity.setSearchingAnimation(false);

                break;

            case 2:
                BluetoothDevice device = intent.getParcelableExtra("com.zalletro.device");
                if (device != null) {
                    // Deduplicates by address, so repeated reports of the same device add only one
                    // row.
                    if (activity.scanResults.indexOfAddress(device.getAddress()) < 0) {
                        SearchResultList.SearchResult result = new SearchResultList.SearchResult();

                        result.name = device.getName();
                        result.address = device.getAddress();

                        activity.scanResults.addResult(result);
                        // A newly found device starts in the not-connected state.
                        activity.updateDeviceState(result.address, false);
                    }
                }
                break;

            case 3:
                String addr = intent.getStringExtra("BTLE_ADDRESS");
                int idx = activity.scanResults.indexOfAddress(addr);

                // A connected device that is not yet listed is added with the broadcast's name, so
                // it still has a row to mark as connected.
                if (idx < 0) {
                    String name = intent.getStringExtra("BTLE_NAME");
                    SearchResultList.SearchResult result = new SearchResultList.SearchResult();

                    result.address = addr;
                    result.name = name;

                    activity.scanResults.addResult(result);
                }

                activity.updateDeviceState(addr, true);
                break;

            case 4:
                addr = intent.getStringExtra("BTLE_ADDRESS");
                activity.updateDeviceState(addr, false);
                break;

            case 5:
                // The broadcast may carry a string resource id for the message; without one, the
                // generic connect_failed text is used.
                int messageId = intent.getIntExtra("extra.fail.string_resource", R.string.connect_failed);
                Snackbar sb = SnackbarHelper.makeSnackbar(activity.findViewById(R.id.connect_activity_main_layout), messageId, Snackbar.LENGTH_INDEFINITE);
                sb.setAction("OK", new ConnectSnackbarDismissListener(this, sb));
                sb.show();
                break;
        }
    }
}
