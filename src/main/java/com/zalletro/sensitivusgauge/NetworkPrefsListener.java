/*
 * Copies edits of the three network preferences into NetworkManager's fields, then reruns both
 * checks so a new setting takes effect at once.
 */
package com.zalletro.sensitivusgauge;

import android.content.SharedPreferences;

class NetworkPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  final NetworkManager owner;

  NetworkPrefsListener(NetworkManager owner) {
    this.owner = owner;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences,
                                        String key) {
    // Any other key changes nothing and triggers no rescheduling.
    boolean schedule = true;
    switch(key) {
      case "pref_allow_mobile_network":
        owner.allowMobileNetwork = preferences.getBoolean("pref_allow_mobile_network", true);
        break;
      case "pref_download_updates":
        owner.downloadUpdates = preferences.getBoolean("pref_download_updates", true);
        break;
      case "pref_last_download_time":
        owner.lastDownloadTime = preferences.getLong("pref_last_download_time", 0);
        break;
      default:
        schedule = false;
    }

    // Pending callbacks are removed first, so each check runs now and leaves at most one queued
    // copy.
    if (schedule) {
      owner.handler.removeCallbacks(owner.downloadCheck);
      owner.checkDownload();
      owner.handler.removeCallbacks(owner.uploadCheck);
      owner.checkUpload();
    }
  }
}
