package com.zalletro.sensitivusgauge.UI.adapters;

import android.transition.TransitionManager;

/**
 * Keeps at most one ride row expanded. On a holder, "selected" means collapsed.
 */
class SelectionHandler implements RideAdapter.RideSelectionListener {
    final RideAdapter adapter;

    SelectionHandler(RideAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSelectionChanged(RideAdapter.RideHolder clicked) {
        int position = clicked.getAdapterPosition();

        // Animates the changed rows only when the adapter was given a container.
        if(adapter.container != null)
            TransitionManager.beginDelayedTransition(adapter.container);

        // Collapses the previously expanded row only if its holder still shows that position, so a
        // holder recycled to another ride is left alone.
        if(position != adapter.selectedPosition) {
            if (adapter.selectedHolder != null && adapter.selectedHolder.getAdapterPosition() == adapter.selectedPosition)
                adapter.selectedHolder.setSelected(true);
        }

        // Tapping a collapsed row makes it the expanded one. Tapping the expanded row collapses it
        // and clears the selection.
        if(clicked.isSelected()){
            adapter.selectedPosition = position;
            adapter.selectedHolder = clicked;
            clicked.setSelected(false);
        }
        else{
            adapter.selectedPosition = -1;
            adapter.selectedHolder = null;
            clicked.setSelected(true);
        }
    }
}
