package com.zalletro.sensitivusgauge.UI;

import android.view.View;
import android.widget.EditText;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.PrefsHelper;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

class SaveRideClickListener implements View.OnClickListener {
    final SaveRideActivity activity;

    SaveRideClickListener(SaveRideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Without a ride the click does nothing and the activity stays open.
        if(activity.ride!=null) {
            // The value from getRideFlags is both stored with setAltitude and embedded in the
            // notes.
            int rideFlags = activity.getRideFlags();

            activity.ride.setAltitude(rideFlags);
            String comment = null;
            // If the editor is missing, the name is set to null and null goes into the notes.
            EditText commentEditor = (EditText)activity.findViewById(R.id.commentEditor);
            if(commentEditor != null) {
                comment = commentEditor.getText().toString();
            }
            activity.ride.setName(comment);
            String notes = BLEService.finishFile(comment, rideFlags);
            activity.ride.setNotes(notes);
            // The ride is stored before the hint is marked and the ride timer is reset; finish comes
            // last.
            LocalDatabase.insertRide(activity.ride);
            PrefsHelper.markReady(activity, "pref_hint_ride_list");
            BLEService.resetRideTimer();
            activity.finish();
        }
    }
}
