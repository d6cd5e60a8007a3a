/*
 * Turns off the "raw_logging" preference when the signed-out broadcast arrives.
 */
package com.zalletro.sensitivusgauge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SignedOutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The preference is read first, so an edit is made only when logging is currently on; apply
      // writes it asynchronously.
      if("com.zalletro.signed_out".equals(action) &&
         PreferenceManager.getDefaultSharedPreferences(context)
           .getBoolean("raw_logging", false)) {
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("raw_logging", false);
        editor.apply();
      }
    }
}
