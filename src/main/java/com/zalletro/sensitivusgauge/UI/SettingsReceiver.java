/*
 * Broadcast receiver that keeps SettingsActivity's settings fragment in step with device, upload,
 * account, firmware and subscription events. On connect it requests user settings and version
 * information, plus subscription status when the fragment has a subscription preference. On
 * disconnect it passes null to each of those, so the fragment shows no device data. Later
 * broadcasts deliver the requested DeviceUserSettings or DeviceVersionInformation as parcelable
 * extras, which are applied as received. Subscription status is read from
 * BLEService.getConnectionStatus, not from the intent.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SnackbarHelper;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.BikeSensorProtocol;
import com.zalletro.sensitivusgauge.btsmart.DeviceUserSettings;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;

class SettingsReceiver extends BroadcastReceiver {
    final SettingsActivity activity;

    SettingsReceiver(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Switching on a null String would throw, so broadcasts without an action are ignored.
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.zalletro.action.connect.connected": {
                activity.requestUserSettings();
                activity.requestVersions();

                if (activity.settingsFragment.hasSubscriptionPref()) {
                    BLEService.requestSubscriptionStatus(activity);
                }

                break;
            }

            case "com.zalletro.action.connect.disconnected": {
                // Null resets each of these fragment sections now that no device is attached.
                activity.settingsFragment.applyUserSettings(null);
                activity.settingsFragment.applyVersionInformation(null);
                activity.settingsFragment.updateSensorVisibility();
                activity.settingsFragment.updateSubscriptionStatus(null);

                break;
            }

            case "com.zalletro.usersettings.changed": {
                DeviceUserSettings settings = intent.getParcelableExtra("com.zalletro.extra.usersettings");
                activity.settingsFragment.applyUserSettings(settings);
                break;
            }

            case "com.zalletro.update.infochanged": {
                DeviceVersionInformation versionInformation = intent.getParcelableExtra("versioninformation");
                activity.settingsFragment.applyVersionInformation(versionInformation);
                break;
            }

            case "com.zalletro.backdoor.enabled":
                activity.settingsFragment.updateSensorVisibility();
                break;

            case "com.zalletro.upload.created":
                activity.settingsFragment.updateUploadSummary();
                break;

            case "com.zalletro.upload.completed":
                activity.settingsFragment.updateUploadSummary();

                // A missing success extra counts as success, so only an explicit false shows
                // upload_failed.
                if (!intent.getBooleanExtra("success", true)) {
                    activity.showMessage(R.string.upload_failed);
                }
                else {
                    int countUploaded = intent.getIntExtra("com.zalletro.upload.count", 0);
                    int countSaved = intent.getIntExtra("com.zalletro.upload.attempted", 0);
                    // countUploaded selects the plural form, and both counts fill the format
                    // arguments. For example, 3 uploaded of 5 attempted passes 3 as the quantity
                    // and 3 and 5 as the arguments.
                    String msg =  activity.getResources().getQuantityString(R.plurals.upload_n_files, countUploaded, countUploaded, countSaved);
                    Snackbar sb = SnackbarHelper.makeSnackbar(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
                    sb.show();
                }
                break;

            case "com.zalletro.processing.completed":
                // Status is refreshed only while the fragment holds a SubscriptionService.
                if (activity.settingsFragment.getSubscriptionService() != null) {
                    BikeSensorProtocol.TripStatus status = BLEService.getConnectionStatus();
                    activity.settingsFragment.updateSubscriptionStatus(status);
                }

                // Only the presence of the server_fail extra matters, not its value.
                if (intent.hasExtra("com.zalletro.server_fail")) {
                    activity.showMessage(R.string.server_com_fail);
                }

                break;

            case "com.zalletro.signed_in":
            case "com.zalletro.signed_out":
                activity.settingsFragment.updateAccountSummary();
                break;

            case "com.zalletro.firmware.downloaded": {
                // Only the presence of the success extra is checked: without it the download
                // counts as a server failure, and with it the notify flag picks between the
                // new-firmware and no-new-firmware messages.
                if (!intent.hasExtra("com.zalletro.firmware.success")) {
                    activity.showMessage(R.string.cant_connect_to_server);
                    break;
                }

                if (intent.getBooleanExtra("com.zalletro.firmware.notify", false)) {
                    activity.showMessage(R.string.new_firmware_downloaded);
                }
                else {
                    activity.showMessage(R.string.no_new_firmware);
                }

                break;
            }

            case "com.zalletro.subscripotionstatus.changed": {
                BikeSensorProtocol.TripStatus status = BLEService.getConnectionStatus();
                activity.settingsFragment.updateSubscriptionStatus(status);
                break;
            }
        }
    }
}
