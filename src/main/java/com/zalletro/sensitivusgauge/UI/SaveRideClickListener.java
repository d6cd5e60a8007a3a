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
            // The value from getRideFlags is both stored as the ride's tags and passed on to the
            // raw log file.
            int rideFlags = activity.getRideFlags();

            activity.ride.setTags(rideFlags);
            String comment = null;
            // If the editor is missing, the comment is set to null and null goes into the raw log.
            EditText commentEditor = (EditText)activity.findViewById(R.id.commentEditor);
            if(commentEditor != null) {
                comment = commentEditor.getText().toString();
            }
            activity.ride.setComment(comment);
            String localUploadId = BLEService.finishFile(comment, rideFlags);
            activity.ride.setLocalUploadId(localUploadId);
            // The ride is stored before the hint is marked and the ride timer is reset; finish comes
            // last.
            LocalDatabase.insertRide(activity.ride);
            PrefsHelper.markReady(activity, "pref_hint_ride_list");
            BLEService.resetRideTimer();
            activity.finish();
        }
    }
}
