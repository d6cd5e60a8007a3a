/*
 * Relays each broadcast it receives to the owning fragment's onBroadcast, so subclasses handle
 * intents by overriding that method.
 */
package com.zalletro.sensitivusgauge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FragmentReceiver extends BroadcastReceiver {
  final BroadcastFragment fragment;

  FragmentReceiver(BroadcastFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    fragment.onBroadcast(context, intent);
  }
}
