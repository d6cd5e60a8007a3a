/*
 * Shows and hides the dashboard's recording and search indicators, starting or stopping their
 * frame animations. bindViews must run after the activity's layout is set and before the other
 * methods. Until then the view fields are null and every call does nothing.
 */
package com.zalletro.sensitivusgauge.UI;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.zalletro.sensitivusgauge.R;

/** Controls showing or hiding of the recording and searching indicators */
class StatusIndicators {
    private final DashboardActivity activity;

    private ImageView recordingImage;
    private ToggleButton recordToggle;
    private ImageView searchImage;

    StatusIndicators(final DashboardActivity activity) {
        this.activity = activity;
    }

    void bindViews() {
        recordingImage = (ImageView) activity.findViewById(R.id.blinkingRecordingImageView);
        recordToggle = (ToggleButton) activity.findViewById(R.id.recordToggleButton);
        searchImage = (ImageView) activity.findViewById(R.id.search_to_connect);
    }

    void showRecording() {
        if (recordingImage != null) {
            // The recording animation is this view's background, whereas the search animation is
            // the image drawable; each must be an AnimationDrawable or null, otherwise the cast
            // throws.
            AnimationDrawable recordingAnimation = (AnimationDrawable) recordingImage.getBackground();
            if (recordingAnimation != null) {
                recordingAnimation.start();
            }
            recordingImage.setVisibility(View.VISIBLE);
        }

        // Keeps the record toggle checked while the recording indicator is shown.
        if (recordToggle != null)
            recordToggle.setChecked(true);
    }

    void showSearching() {
        if (searchImage != null) {
            searchImage.setVisibility(View.VISIBLE);
            final AnimationDrawable searchAnimation = (AnimationDrawable) searchImage.getDrawable();
            if (searchAnimation != null) {
                searchAnimation.start();
            }
        }
    }

    /**
     * Each part checks its own views for null, so calling this before bindViews does nothing.
     */
    void hideAll() {
        hideRecording();
        hideSearching();
    }

    void hideRecording() {
        if (recordingImage != null) {
            final AnimationDrawable recordingAnimation = (AnimationDrawable) recordingImage.getBackground();
            if (recordingAnimation != null) {
                recordingAnimation.stop();
            }
            // INVISIBLE keeps the indicator's space in the layout, while hideSearching uses GONE
            // so the search image gives up its space.
            recordingImage.setVisibility(View.INVISIBLE);
        }

        if (recordToggle != null) {
            recordToggle.setChecked(false);
        }
    }

    void hideSearching() {
        if (searchImage != null) {
            final AnimationDrawable searchAnimation = (AnimationDrawable) searchImage.getDrawable();
            if (searchAnimation != null) {
                searchAnimation.stop();
            }
            searchImage.setVisibility(View.GONE);
        }
    }
}
