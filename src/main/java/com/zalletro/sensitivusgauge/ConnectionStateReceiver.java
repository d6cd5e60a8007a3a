/*
 * Forwards every broadcast it receives to its NetworkManager's handleIntent, which must check the
 * action itself.
 */
package com.zalletro.sensitivusgauge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectionStateReceiver extends BroadcastReceiver {
  final NetworkManager owner;

  ConnectionStateReceiver(NetworkManager owner) {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    owner.handleIntent(intent);
  }
}
