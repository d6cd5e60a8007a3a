/*
 * Registers one shared SignedOutReceiver for the "com.zalletro.signed_out" action; only broadcasts
 * sent through LocalBroadcastManager reach it.
 */
package com.zalletro.sensitivusgauge;

import android.support.v4.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class SignedOutRegistrar {
  /**
   * Static, so every register call hands over the same receiver instance.
   */
  private static final BroadcastReceiver receiver = new SignedOutReceiver();

  static void register(Context context) {
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.zalletro.signed_out");
    broadcaster.registerReceiver(receiver, filter);
  }
}
