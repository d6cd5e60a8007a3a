/*
 * Handles a tap on a ride row: it animates the change, collapses the previously expanded row, and
 * toggles the tapped one, keeping the adapter's expandedPosition and expandedHolder in step.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import android.transition.TransitionManager;

/**
 * Keeps at most one ride row expanded.
 */
class SelectionHandler implements RideAdapter.RideSelectionListener {
    final RideAdapter adapter;

    SelectionHandler(RideAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSelectionChanged(RideAdapter.RideHolder clicked) {
        int position = clicked.getAdapterPosition();

        if(adapter.container != null)
            TransitionManager.beginDelayedTransition(adapter.container);

        if(position != adapter.expandedPosition) {
            // The old holder is collapsed only if it still sits at the expanded position; once it
            // is recycled to another row, onBindViewHolder resets its state instead.
            if (adapter.expandedHolder != null && adapter.expandedHolder.getAdapterPosition() == adapter.expandedPosition)
                adapter.expandedHolder.setCollapsed(true);
        }

        if(clicked.isCollapsed()){
            adapter.expandedPosition = position;
            adapter.expandedHolder = clicked;
            clicked.setCollapsed(false);
        }
        else{
            adapter.expandedPosition = -1;
            adapter.expandedHolder = null;
            clicked.setCollapsed(true);
        }
    }
}
