package com.zalletro.sensitivusgauge;

import android.support.v4.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Subclasses add actions to filter in their constructor. onResume() registers the receiver with that
 * filter, and onPause() unregisters it from LocalBroadcastManager.
 */
public abstract class BroadcastFragment extends Fragment {
  private BroadcastReceiver receiver = new FragmentReceiver(this);
  protected IntentFilter filter = new IntentFilter();
  boolean active = false;

  protected void onBroadcast(Context context, Intent intent) {
    // do nothing by default
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager
            .getInstance(getActivity()).unregisterReceiver(receiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A null filter skips registration in onResume().
    if (filter != null) {
      LocalBroadcastManager
              .getInstance(getContext())
              .registerReceiver(receiver, filter);
    }
  }

  public void onFragmentClick(View view) {}

  public void setActive(boolean active) {
    if (active) {
      this.active = true;
      // Runs on every activation, even if the fragment was already active.
      onActivated();
    } else {
      this.active = false;
    }
  }

  abstract void onActivated();
}
