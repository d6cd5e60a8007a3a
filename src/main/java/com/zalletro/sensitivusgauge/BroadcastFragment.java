package com.zalletro.sensitivusgauge;

import a.b.e.a.d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Subclasses add actions to filter in their constructor. K() registers the receiver with that
 * filter, and J() passes it to d.
 */
public abstract class BroadcastFragment extends Fragment {
  private BroadcastReceiver receiver = new FragmentReceiver(this);
  protected IntentFilter filter = new IntentFilter();
  boolean active = false;

  protected void onBroadcast(Context context, Intent intent) {
    // do nothing by default
  }

  @Override
  public void J() {
    super.J();
    d
            .a(a()).a(receiver);
  }

  @Override
  public void K() {
    super.K();
    // A null filter skips registration in K().
    if (filter != null) {
      d
              .a(g())
              .a(receiver, filter);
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
