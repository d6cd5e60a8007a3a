/*
 * Turns broadcasts into dashboard updates by switching on the intent's action string and calling
 * methods on the held activity, sometimes reading its fields directly. Connection events refresh
 * device name, menus, firmware item and subscription state in a set order. Disconnect resets the
 * trackers, hides the battery icon and clears per-connection flags. After the switch, every intent
 * that has an action also goes to the activity's menu dispatcher, including actions the switch
 * ignores.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.zalletro.sensitivusgauge.BuildFlags;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.trackers.Tracker;

class DashboardBroadcastReceiver extends BroadcastReceiver {
    final DashboardActivity activity;

    DashboardBroadcastReceiver(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action stop here, so they never reach the menu dispatcher either.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.zalletro.action.bikedata":
                activity.onSensorIntent(intent);
                break;
            case "com.zalletro.ftp20.changed":
                activity.onFtp20ValueIntent(intent);
                break;
            case "com.zalletro.ftp20.time_changed":
                activity.onFtp20TimeIntent(intent);
                break;

            case "com.zalletro.action.connect.connected":
                activity.updateDeviceName();
                activity.updateMenuItems();

                activity.showNoFirmwareDialog();

                // Version info is only requested from the service when none is cached yet;
                // otherwise the firmware menu item can be refreshed straight away from what is
                // already known.
                if (activity.getDeviceVersionInfo() == null) {
                    activity.sendServiceAction("com.zalletro.versions.get");
                } else {
                    activity.updateFirmwareMenuItem();
                }

                // The subscription refresh is built in only when the build flag is on.
                if (BuildFlags.ENABLED) {
                    activity.refreshSubscriptionStatus();
                }

                activity.updateAll();
                break;
            case "com.zalletro.action.connect.disconnected":
                // Each tracker is cleared so that values from the lost device are not shown after
                // disconnection.
                for (Tracker t : activity.trackers)
                    t.resetValue();

                activity.setZeroCalibrationInProgress(false);

                activity.updateDeviceName();
                activity.batteryLevelImage.setVisibility(View.INVISIBLE);
                activity.updateMenuItems();
                activity.updateFirmwareMenuItem();
                // Cleared here and on a subscription status change.
                activity.subscriptionStatusRequested = false;
                activity.setLrBalanceVisible(false);

                activity.updateAll();
                break;
            case "com.zalletro.action.battery":
                // A missing extra reads as 0, which shows an empty battery. Percent is scaled to
                // the image level, so 57 becomes 5700 and 100 becomes 10000.
                int percent = intent.getIntExtra("com.zalletro.extra.battery_percent", 0);
                activity.batteryLevelImage.setImageLevel(percent*100);
                activity.batteryLevelImage.setVisibility(View.VISIBLE);
                break;

            case "com.zalletro.calibrate.begin":
                activity.setZeroCalibrationInProgress(true);
                break;
            case "com.zalletro.calibrate.end":
                // A missing flag counts as a failed calibration.
                boolean success = intent.getBooleanExtra("zerosuccess", false);
                activity.showInfoSnackbar(success ? R.string.zero_cal_complete : R.string.zero_cal_failed);
                activity.setZeroCalibrationInProgress(false);
                break;

            case "com.zalletro.firmware.downloaded":
                // Without the notify flag the download passes silently.
                if (intent.getBooleanExtra("com.zalletro.firmware.notify", false)) {
                    activity.updateFirmwareMenuItem();
                    activity.showSnackbarResource(R.string.new_firmware_downloaded);
                }
                break;
            case "com.zalletro.update.infochanged":
                activity.updateFirmwareMenuItem();
                // Version details matter only while a firmware update is under way. With no
                // parcel, that update state is cleared rather than opening the selection.
                if (activity.updatingFirmware) {
                    Log.w("DashboardActivity", "ACTION_UPDATE_DEVICE_INFO_CHANGED");

                    Parcelable p = intent.getParcelableExtra("versioninformation");
                    if (p == null) {
                        Log.e("DashboardActivity", "No usable EXTRA_VERSION_INFORMATION with parcel");
                        activity.updatingFirmware = false;
                    } else {
                        activity.showFirmwareUpdateSelection();
                    }
                }
                // Menu items are refreshed whether or not an update was running.
                activity.updateMenuItems();
                break;

            case "com.zalletro.signed_in":
            case "com.zalletro.signed_out":
                activity.updateLoginMenu();
                break;
            case "com.zalletro.power.flight_mode.entering":
                // Only the presence of the extra is tested; its value is never read.
                if (intent.hasExtra("success"))
                    activity.showInfoSnackbar(R.string.entering_flight_mode);
                else
                    activity.showInfoSnackbar(R.string.failed_to_enter_flight_mode);
                break;
            case "com.zalletro.action.connect.failed_permanent":
                // Falls back to the generic connect-failure text when no string resource is
                // supplied.
                int reason = intent.getIntExtra("extra.fail.string_resource", R.string.connect_failed);
                activity.showSnackbarResource(reason);
                break;

            case "com.zalletro.subscripotionstatus.changed":
                activity.subscriptionStatusRequested = false;
                if (BuildFlags.ENABLED) {
                    activity.refreshSubscriptionStatus();
                }
                break;

            case "com.zalletro.subscription.made_permanent":
                activity.showInfoSnackbar(R.string.unlocked_power_meter);
                break;

            case "com.zalletro.raw.time_changed":
                // The recording time can only be read while the BLE service reference is set.
                if (activity.bleService != null)
                    activity.showRecordTime(activity.bleService.getLoggedSeconds());
                break;

            case "com.zalletro.subscription.check":
                // The drawer's adapter must be a MenuAdapter or this cast throws. Position 5
                // mirrors the licence check, and it is left unchanged while the subscription
                // service is unbound.
                MenuAdapter gridAdapter = (MenuAdapter)activity.drawerList.getAdapter();
                if (activity.subscriptionService != null)
                    gridAdapter.setItemChecked(5, activity.subscriptionService.isCheckingLicence());
                break;

            case "com.zalletro.processing.completed":
                // The extra is tested only for presence.
                if (intent.hasExtra("com.zalletro.server_fail"))
                    activity.showInfoSnackbar(R.string.server_com_fail);    // FALL-THROUGH!
            case "com.zalletro.subscription.ask":
                activity.checkSubscription();
                break;

            case "com.zalletro.debug.page_received":
                break;
        }

        // Runs after any matched case, so the dispatcher sees the intent after the activity has
        // reacted to it.
        activity.menuDispatcher.handleIntent(intent);
    }
}
