/*
 * Deletes a ride when the dialog button is pressed. It removes the ride from the local database,
 * then from the activity's in-memory rides list, and then refreshes the list adapter if one has
 * been set.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.Ride;

class RideDeleteListener implements DialogInterface.OnClickListener {
    final RideListActivity activity;
    final Ride ride;

    RideDeleteListener(RideListActivity activity, Ride ride) {
        this.activity = activity;
        this.ride = ride;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LocalDatabase.deleteRide(ride);
        activity.rides.remove(ride);
        RecyclerView.Adapter adapter = activity.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
