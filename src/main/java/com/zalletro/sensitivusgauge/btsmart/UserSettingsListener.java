/*
 * Broadcasts applied user settings as a Parcelable extra under the usersettings-changed action.
 */
package com.zalletro.sensitivusgauge.btsmart;

class UserSettingsListener implements SetUserSettingsTask.UserSettingsCallback {
    final BLEService service;

    UserSettingsListener(BLEService service) {
        this.service = service;
    }

    @Override
    public void onSettingsApplied(DeviceUserSettings settings) {
        service.broadcastParcelable("com.zalletro.usersettings.changed", "com.zalletro.extra.usersettings", settings);
    }
}
