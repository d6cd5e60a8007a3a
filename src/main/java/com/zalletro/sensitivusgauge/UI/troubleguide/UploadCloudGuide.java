/*
 * Saves the trouble report through UploadDir and resets the network upload timer, then moves
 * straight to next whatever the outcome.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.util.Log;

import com.zalletro.sensitivusgauge.NetworkManager;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.json.UploadDir;

import java.io.IOException;

public class UploadCloudGuide extends GuideBase {
    private final State next;

    public UploadCloudGuide(State next) {
        this.next = next;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);
        context.showTextResource(R.string.troubleguide_uploading_to_cloud);

        if (report != null) {
            try {
                UploadDir.saveDocument(report);
                // Skipped when saveDocument throws, since the reset comes after it inside the try.
                NetworkManager.getInstance().resetUploadTimer();
            }
            catch (IOException e) {
                // An IOException is only logged at debug level, and the guide still advances.
                Log.d("UploadCloud", e.getMessage());
            }
        }
        context.setState(next);
    }
}
