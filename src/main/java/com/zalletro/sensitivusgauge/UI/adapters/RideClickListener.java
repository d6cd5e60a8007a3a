/*
 * Row click handler that passes its RideHolder to the holder's current selection listener at tap
 * time, and does nothing when none is set.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import android.view.View;

class RideClickListener implements View.OnClickListener {
    final RideAdapter.RideHolder holder;

    RideClickListener(RideAdapter.RideHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        RideAdapter.RideSelectionListener listener = holder.listener;
        if(listener != null)
            listener.onSelectionChanged(holder);
    }
}
