package com.zalletro.sensitivusgauge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes every received intent to LocalDatabase.handleBroadcast with no filtering of its own.
 */
class ServiceEventReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    LocalDatabase.handleBroadcast(intent);
  }
}
