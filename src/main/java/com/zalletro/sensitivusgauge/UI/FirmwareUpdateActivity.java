/*
 * Walks the user through a firmware update as a state machine held in state: CheckUpright, then
 * PromptToRaise, Updating and Completed. onSensorInput moves through the first states using
 * accelerometer readings checked by isUpright and isRaised. getContentView, run on content ready
 * and on resume, asks the bound BLEService whether the device is in bootloader or whether an
 * update has ended. Every transition is drawn by updateViews, which also drives the spinner
 * animations and reports whether the user needs to act. startUpdate sends the update request to
 * BLEService once, using the UpdateInfo from the starting intent.
 */
package com.zalletro.sensitivusgauge.UI;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UpdateInfo;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.btsmart.SensorInput;

public class FirmwareUpdateActivity extends BaseActivity {
    SpinningWorm spinningWorm;
    TextView smallStatusText;
    TextView bigStatusText;
    TextView mediumStatusText;
    View updateFailedText;

    /**
     * The spinner angle sweeps 0 to 360, and the two fades move alpha between 1 and 0; their
     * listeners are attached in onCreate.
     */
    ValueAnimator spinAnimator = ValueAnimator.ofFloat(0f, 360f);
    ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f);
    ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0f, 1f);

    UpdateInfo updateInfo;
    private boolean ignoreBootloaderVersion;

    enum UpdateState {
        /** Beginning state */
        CheckUpright,
        /** Prompt to lift the bike (take off ground)  */
        PromptToRaise,
        /** Installing firmware */
        Updating,
        /** Firmware updated */
        Completed,
        /** Firmware update failed */
        Failed
    }
    /**
     * Saved as its ordinal in onSaveInstanceState and read back by index in
     * onRestoreInstanceState, so reordering the enum constants changes what a saved state means.
     */
    UpdateState state = UpdateState.CheckUpright;

    final IntentFilter intentFilter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        bigStatusText = (TextView) findViewById(R.id.bigStatusTextView);
        smallStatusText = (TextView) findViewById(R.id.smallStatusTextView);
        mediumStatusText = (TextView) findViewById(R.id.mediumStatusTextView);
        updateFailedText = findViewById(R.id.updateFailedTextView);

        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        spinningWorm = (SpinningWorm)findViewById(R.id.firmware_worm);
        // One full turn per second, restarted forever at a linear rate so the speed stays even; it
        // runs until cancelled.
        spinAnimator.setDuration(1000);
        spinAnimator.setRepeatMode(ValueAnimator.RESTART);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(new SpinnerRotationListener(this));

        // Fading in takes 2 seconds and fading out 3 seconds.
        fadeInAnimator.setDuration(2000);
        fadeInAnimator.addUpdateListener(new FadeInListener(this));
        fadeOutAnimator.setDuration(3000);
        fadeOutAnimator.addUpdateListener(new FadeOutListener(this));

        // These actions reach updateReceiver only while it is registered, between onResume and
        // onPause.
        intentFilter.addAction("com.zalletro.update.completed");
        intentFilter.addAction("com.zalletro.update.progress");
        intentFilter.addAction("com.zalletro.action.sensors");
        intentFilter.addAction("com.zalletro.unpaired");

        final Intent intent = getIntent();
        // Null if the starting intent carries no update info, in which case startUpdate does
        // nothing.
        updateInfo = intent.getParcelableExtra("com.zalletro.update_info");
        ignoreBootloaderVersion = intent.getBooleanExtra("com.zalletro.ignore_bootloader_version", false);
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        getContentView();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getInt gives 0 for a missing key, which maps to CheckUpright; a value past the
        // last constant throws ArrayIndexOutOfBoundsException.
        state = UpdateState.values()[savedInstanceState.getInt("State")];
    }

    @Override
    protected void onResume() {
        super.onResume();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
        // Re-evaluates state on every resume, so an update that ended while paused is shown as
        // Completed.
        getContentView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Withdraws any attention request while the screen is not shown, and stops the spinner
        // from rotating in the background.
        reportUpdateState(false);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        spinAnimator.cancel();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("State", state.ordinal());
    }

/**
 * Only the first two states react to sensor input; later states ignore readings, so input during
 * an update cannot start it again.
 */
void onSensorInput(final SensorInput sd) {
    boolean upright;
    boolean rising;

    switch (state) {
        case CheckUpright:
            upright = isUpright(sd);
            if (upright) {
                state = UpdateState.PromptToRaise;
            } else {
                state = UpdateState.Updating;
                startUpdate();
            }

            updateViews();
            break;

        case PromptToRaise:
            rising = isRaised(sd);
            // Until a reading counts as raised, the state and views stay as they are.
            if (rising) {
                state = UpdateState.Updating;
                startUpdate();
                updateViews();
            }
            break;
    }
}

/** Check that sensor B is upright and sensor C that can be considered the same as upright */
boolean isUpright(final SensorInput sd) {
    // Without a bound service or version information no reading is upright, which sends
    // onSensorInput straight to Updating.
    if (bleService == null) {
        return false;
    }

    final DeviceVersionInformation ver = bleService.getVersionInformation();
    if (ver == null) {
        return false;
    }

    boolean result = false;
    // Raised thresholds sit 5 away from the upright ones, so a value near one edge does not flip
    // both tests. For type 52, accelY of 30 or more is upright and below 25 is raised. For the
    // other listed types, accelZ of -30 or less is upright and above 25 is raised. Unknown types
    // are never upright.
    switch (ver.hardwareType) {
        case 52:
        {
            final int THRESHOLD = 30;
            if (sd.accelY >= THRESHOLD) {
                result = true;
            }
            break;
        }
        case 71:
        {
            final int THRESHOLD = 30;
            if (sd.accelZ <= -THRESHOLD) {
                result = true;
            }
            break;
        }
        case 61:
        case 62:
        case 72:
        case 73:
        {
            final int THRESHOLD = 30;
            if (sd.accelZ <= -THRESHOLD) {
                result = true;
            }
            break;
        }
    }
    return result;
}

/** Check that sensor B that can be considered to be lifted */
boolean isRaised(final SensorInput sd) {
    // Without a bound service or version information no reading counts as raised, so PromptToRaise
    // keeps waiting.
    if (bleService == null) {
        return false;
    }

    final DeviceVersionInformation ver = bleService.getVersionInformation();
    if (ver == null) {
        return false;
    }

    boolean result = false;
    // Hardware types not listed here never count as raised.
    switch (ver.hardwareType) {
        case 52:
        {
            final int THRESHOLD = 25;
            if (sd.accelY < THRESHOLD) {
                result = true;
            }
            break;
        }
        case 71:
        {
            final int THRESHOLD = 25;
            if (sd.accelZ > THRESHOLD) {
                result = true;
            }
            break;
        }
        case 61:
        case 62:
        case 72:
        case 73:
        {
            final int THRESHOLD = 25;
            if (sd.accelZ > THRESHOLD) {
                result = true;
            }
            break;
        }
    }
    return result;
}

void getContentView() {
    if (bleService == null) {
        return;
    }

    // The screen is kept on only while the service reports an update in progress.
    final boolean updating = bleService.isUpdating();

    if (updating) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    switch (state) {
        case CheckUpright:
            // A device already in its bootloader skips the upright and raise checks and goes
            // straight to updating.
            if (BLEService.isInBootloader()) {
                state = UpdateState.Updating;
                startUpdate();
            }
            break;

        case Updating:
            // The end of an update is detected only here, when the service stops reporting
            // isUpdating, and it always maps to Completed.
            if (!updating) {
                state = UpdateState.Completed;
            }
            break;
    }

    // Runs for every state, so views also match a state restored from a saved bundle.
    updateViews();
}

void showWorm() {
    // Fades in only from a partly or fully hidden worm, and cancels any fade out first so the two
    // animators do not both drive alpha. The spin restarts on every call.
    if (spinningWorm.getAlpha() != 1f) {
        fadeOutAnimator.cancel();
        fadeInAnimator.start();
    }
    spinAnimator.start();
}

void hideWorm() {
    // A visible worm fades out while still spinning; once it is fully transparent, the spin is
    // cancelled.
    if (spinningWorm.getAlpha() != 0f) {
        fadeOutAnimator.start();
        fadeInAnimator.cancel();
    } else {
        spinAnimator.cancel();
    }
}

/** Displays texts as per state etc.,. Also, displays and hides worm depending on state */
void updateViews() {
    switch (state) {
        case CheckUpright:
            smallStatusText.setVisibility(View.INVISIBLE);
            mediumStatusText.setText(R.string.preparing_update);
            mediumStatusText.setVisibility(View.VISIBLE);
            bigStatusText.setVisibility(View.INVISIBLE);

            updateFailedText.setVisibility(View.INVISIBLE);

            hideWorm();
            // CheckUpright and PromptToRaise wait on the user handling the bike, so only these two
            // states request attention; the other states report 0.
            reportUpdateState(true);
            break;

        case PromptToRaise:
            smallStatusText.setVisibility(View.INVISIBLE);
            mediumStatusText.setText(R.string.raise_bike);
            mediumStatusText.setVisibility(View.VISIBLE);
            bigStatusText.setVisibility(View.INVISIBLE);

            updateFailedText.setVisibility(View.INVISIBLE);

            hideWorm();
            reportUpdateState(true);
            break;

        case Updating:
            smallStatusText.setVisibility(View.VISIBLE);
            smallStatusText.setText(R.string.installing_firmware);
            mediumStatusText.setVisibility(View.INVISIBLE);
            bigStatusText.setVisibility(View.VISIBLE);
            // Cleared on entering Updating; Completed later shows 100 percent here.
            bigStatusText.setText("");

            updateFailedText.setVisibility(View.INVISIBLE);

            showWorm();
            reportUpdateState(false);
            break;

        case Completed:
            smallStatusText.setVisibility(View.VISIBLE);
            smallStatusText.setText(R.string.completed);
            mediumStatusText.setVisibility(View.INVISIBLE);
            bigStatusText.setVisibility(View.VISIBLE);
            bigStatusText.setText(R.string.hundred_percent);

            updateFailedText.setVisibility(View.INVISIBLE);

            hideWorm();
            reportUpdateState(false);
            break;

        case Failed:
            smallStatusText.setVisibility(View.INVISIBLE);
            mediumStatusText.setVisibility(View.INVISIBLE);
            bigStatusText.setVisibility(View.INVISIBLE);

            updateFailedText.setVisibility(View.VISIBLE);

            hideWorm();
            reportUpdateState(false);
            break;
    }
}

// Handler of incoming broadcasts.
final BroadcastReceiver updateReceiver = new UpdateReceiver(this);

void startUpdate() {
    // updateInfo is cleared after the request, so calls from later transitions or taps do not send
    // a second update.
    if (updateInfo != null) {
        Intent mServiceIntent = new Intent(this, BLEService.class);
        mServiceIntent.putExtra("com.zalletro.extra.update_info", updateInfo);
        if (ignoreBootloaderVersion) {
            // The ignore_bootloader_version flag from the starting intent is forwarded under this
            // extra.
            mServiceIntent.putExtra("com.zalletro.extra.ignore_firmware_version", true);
        }
        mServiceIntent.setAction("com.zalletro.Update");
        startService(mServiceIntent);
        updateInfo = null;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

/**
 * Counts taps on the big status text while the raise prompt is shown.
 */
int tapCount = 0;

public void onBigStatusClick(View view) {
    // Only taps on the big status text during PromptToRaise count; the eleventh such tap (count
    // above 10) moves to Updating and starts the update.
    if (bigStatusText == view && state == UpdateState.PromptToRaise) {
        tapCount++;
        if (tapCount > 10) {
            state = UpdateState.Updating;
            startUpdate();
        }
    }
}

/**
 * Shows a status message, such as "unpaired", on the small status line.
 */
void showStatus(int resId) {
    // Overwrites whatever the small status line showed and makes it visible, whatever the state.
    smallStatusText.setText(resId);
    smallStatusText.setVisibility(View.VISIBLE);
}

void reportUpdateState(final boolean requestAttention) {
    // Uses key "FirmwareUpdate", with 1 to request attention and 0 to withdraw the request.
    BLEService.sendNotificationChange("FirmwareUpdate", requestAttention ? 1 : 0);
}
}
