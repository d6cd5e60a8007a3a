// Stand-in for the package installer: the app itself (PowerMeterApp) with the normal permissions
// of its manifest granted before it starts, as a phone grants them at install. Robolectric grants
// none by itself. Named in src/test/resources/robolectric.properties; compiled with the tests and
// the start.
package com.zalletro.sensitivusgauge.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zalletro.sensitivusgauge.PowerMeterApp;

public class InstalledApp extends PowerMeterApp {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.VIBRATE,
                Manifest.permission.FOREGROUND_SERVICE);
        super.onCreate();
    }
}
