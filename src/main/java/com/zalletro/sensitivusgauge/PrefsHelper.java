/*
 * Static helpers that write boolean flags to the default SharedPreferences. setFlag stores a flag
 * under its own name, while isReady and markReady use the name with "_ready" appended, so the two
 * keys never collide. Every write ends with apply, which saves in the background.
 */
package com.zalletro.sensitivusgauge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PrefsHelper {
  public static void setFlag(Context context, String flag) {
    SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    // apply sits in finally so the edit is applied even if putBoolean throws.
    try {
      edit.putBoolean(flag, true);
    } finally {
      edit.apply();
    }
  }

  /**
   * Example: flag "sync" reads key "sync_ready", which is false when the key is absent.
   */
  public static boolean isReady(Context context, String flag) {
    String ready = flag + "_ready";
    SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(ready, false);
  }

  public static void markReady(Context context, String flag) {
    // Writes only when the ready key is not yet true, so repeat calls make no further writes.
    if (!isReady(context, flag)) {
      String ready = flag + "_ready";
      SharedPreferences prefs =
              PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor edit = prefs.edit();
      try {
        edit.putBoolean(ready, true);
      } finally {
        edit.apply();
      }
    }
  }

  public static void hideRideListHint(Context context) {
    SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    try {
      // Clears the dismissal that RideListHintClickListener stores, so the hint shows again.
      edit.putBoolean("pref_hint_ride_list", false);
    } finally {
      edit.apply();
    }
  }
}
