/*
 * Screen that shows a finished ride, passed in as a Parcelable extra, and lets the user tag it
 * before saving or discarding. start packs the ride into the intent, and onCreate wires the seven
 * tag toggles and the save and discard buttons. bindRide then fills the summary in one of three
 * layouts: no ride, a ride shorter than the FTP tracker's sample capacity, or a full ride. Leaving
 * by back or by the home arrow goes through a Keep-or-Discard dialog. getRideFlags folds the
 * checked toggles into a bit mask.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.Ride;
import com.zalletro.sensitivusgauge.metrics.FtpSpeedTracker;
import com.zalletro.sensitivusgauge.util.DurationFormat;

import java.util.Locale;

public class SaveRideActivity extends android.support.v7.app.AppCompatActivity {
  /**
   * The ride last bound by bindRide; null when the intent carried none.
   */
  Ride ride;

  /**
   * One listener instance is shared by all seven tag toggles.
   */
  final CompoundButton.OnCheckedChangeListener toggleListener =
      new RideTypeCheckedListener(this);

  // Builds the ride tag bit mask from the toggle buttons.
  final int getRideFlags() {
    // Each toggle owns one bit. Home trainer plus recovery ride gives 0x01 | 0x04 = 0x05, and a
    // toggle missing from the layout counts as unchecked.
    int rideFlags = 0;
    if (isToggleChecked(R.id.homeTrainerButton)) {
      rideFlags |= 0x01;
    }
    if (isToggleChecked(R.id.outdoorButton)) {
      rideFlags |= 0x02;
    }
    if (isToggleChecked(R.id.recoveryRideButton)) {
      rideFlags |= 0x04;
    }
    if (isToggleChecked(R.id.trainingRideButton)) {
      rideFlags |= 0x08;
    }
    if (isToggleChecked(R.id.ftp20Button)) {
      rideFlags |= 0x10;
    }
    if (isToggleChecked(R.id.casualCommuteButton)) {
      rideFlags |= 0x20;
    }
    if (isToggleChecked(R.id.requestSupportButton)) {
      rideFlags |= 0x40;
    }
    return rideFlags;
  }

  /**
   * Runs the framework's back behaviour directly, skipping the discard dialog that onBackPressed
   * below adds.
   */
  final void backPressedDirect() {
    super.onBackPressed();
  }

  @Override
  public void onBackPressed() {
    // Back never leaves at once; the dialog asks first, and the given listener decides what
    // Discard does.
    showDiscardDialog(new SaveRideDiscardListener(this));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_save_ride);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    setToggleListener(R.id.homeTrainerButton, toggleListener);
    setToggleListener(R.id.outdoorButton, toggleListener);
    setToggleListener(R.id.casualCommuteButton, toggleListener);
    setToggleListener(R.id.ftp20Button, toggleListener);
    setToggleListener(R.id.recoveryRideButton, toggleListener);
    setToggleListener(R.id.requestSupportButton, toggleListener);
    setToggleListener(R.id.trainingRideButton, toggleListener);

    Button saveButton = (Button)findViewById(R.id.saveRideButton);
    if (saveButton != null) {
      saveButton.setOnClickListener(new SaveRideClickListener(this));
    }

    Button backButton = (Button)findViewById(R.id.discardButton);
    if (backButton != null) {
      backButton.setOnClickListener(new SaveRideBackListener(this));
    }

    Intent intent = getIntent();
    // A missing extra yields null, which bindRide shows as an empty ride.
    Ride ride = intent.getParcelableExtra("com.zalletro.extra.ride");
    bindRide(ride);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      showDiscardDialog(new SaveRideExitListener(this));
    }
    // Every menu item is reported as handled, but only the home arrow does anything.
    return true;
  }

  /**
   * These view helpers skip any id not found in the layout, leaving that field untouched.
   */
  private void setTextResource(int id, int resource) {
    TextView textView = (TextView)findViewById(id);
    if (textView != null) {
      textView.setText(resource);
    }
  }

  private void setViewVisibility(int id, int visibility) {
    View view = findViewById(id);
    if (view != null) {
      view.setVisibility(visibility);
    }
  }

  private void setPowerText(int id, int value) {
    TextView textView = (TextView)findViewById(id);
    if (textView != null) {
      // Zero and positive values print as, for example, 250 W; any negative value shows a dash.
      if (value >= 0) {
        String ps = String.format(Locale.getDefault(), "%d W", value);
        textView.setText(ps);
      } else {
        textView.setText("-");
      }
    }
  }

  private boolean isToggleChecked(int id) {
    ToggleButton toggle = (ToggleButton)findViewById(id);
    return (toggle != null && toggle.isChecked());
  }

  final void uncheckToggle(int id) {
    ToggleButton toggle = (ToggleButton)findViewById(id);
    if (toggle != null) {
      toggle.setChecked(false);
    }
  }

  private void setTextValue(int id, String text) {
    TextView textView = (TextView)findViewById(id);
    if (textView != null) {
      textView.setText(text);
    }
  }

  private void bindRide(Ride ride) {
    this.ride = ride;

    // No ride: a zero duration and 0 W for both powers, with the FTP value blanked and the
    // reconnect line hidden.
    if (ride == null) {
      setTextValue(R.id.rideDateValue, "");
      setTextValue(R.id.rideDurationValue, DurationFormat.format(0));
      setPowerText(R.id.average_power_value, 0);
      setPowerText(R.id.max_power_value, 0);
      setTextValue(R.id.ftp_20_value, "");
      View reconnections = findViewById(R.id.ftp_20_reconnects);
      if (reconnections != null) {
        reconnections.setVisibility(View.GONE);
      }
    } else if (ride.getDuration() < FtpSpeedTracker.getSampleCapacity()) {
      setTextValue(R.id.rideDateValue, "");
      setTextValue(R.id.rideDurationValue, "");
      setTextValue(R.id.shortRideMessage,
          getResources().getString(R.string.short_record_time, DurationFormat.format(ride.getDuration())));
      setTextValue(R.id.average_power_value, "");
      setTextValue(R.id.max_power_value, "");
      setTextValue(R.id.ftp_20_value, "");
      setViewVisibility(R.id.ftp_20_reconnects, View.GONE);
      setTextValue(R.id.average_power_label, "");
      setTextValue(R.id.max_power_label, "");
      setTextValue(R.id.ftp_20_label, "");
      disableToggle(R.id.ftp20Button);
      disableToggle(R.id.trainingRideButton);
      setViewVisibility(R.id.shortRideMessage, View.VISIBLE);
    } else {
      setTextValue(R.id.rideDateValue, ride.getDateTimeText());
      setTextValue(R.id.rideDurationValue, DurationFormat.format(ride.getDuration()));
      setPowerText(R.id.average_power_value, ride.getAveragePower());
      setPowerText(R.id.max_power_value, ride.getMaxPower());

      // FTP text appears only for a completed test; otherwise the field reads incomplete.
      if (ride.isFtp20Completed() && (ride.getDuration() >= FtpSpeedTracker.getSampleCapacity())) {
        setTextValue(R.id.ftp_20_value, ride.getFtp20Text());
      } else {
        setTextResource(R.id.ftp_20_value, R.string.incomplete);
      }

      // The first connection is not counted as a reconnection. 3 connects shows 2 reconnects,
      // while 1 or 0 hides the line.
      int reconnections = ride.getConnects() - 1;
      if (reconnections > 0) {
        // The count is passed twice: once to pick the plural form and once as the format argument.
        String reconnects = getResources().getQuantityString(R.plurals.reconnects_during_test,
            reconnections, reconnections);
        setTextValue(R.id.ftp_20_reconnects, reconnects);
      } else {
        setViewVisibility(R.id.ftp_20_reconnects, View.GONE);
      }
      setViewVisibility(R.id.shortRideMessage, View.GONE);
    }

    // The comment and the uploaded icon are hidden for every kind of ride.
    TextView comments = (TextView)findViewById(R.id.rideComment);
    if (comments != null) {
      comments.setVisibility(View.GONE);
    }

    ImageView uploadedIcon = (ImageView)findViewById(R.id.uploadedIcon);
    if (uploadedIcon != null) {
      uploadedIcon.setVisibility(View.GONE);
    }
  }

  /**
   * Besides disabling the toggle, this greys it out with light-grey text and a disabled
   * background; a missing toggle is skipped.
   */
  private void disableToggle(int id) {
    ToggleButton toggleButton = (ToggleButton)findViewById(id);
    if (toggleButton != null) {
      Resources resources = getResources();
      toggleButton.setEnabled(false);
      toggleButton.setTextColor(Color.LTGRAY);
      //noinspection deprecation
      toggleButton.setBackground(resources.getDrawable(R.drawable.tag_button_disabled));
    }
  }

  private void setToggleListener(int toggleId, CompoundButton.OnCheckedChangeListener listener) {
    ToggleButton toggleButton = (ToggleButton)findViewById(toggleId);
    if (toggleButton != null) {
      toggleButton.setOnCheckedChangeListener(listener);
    }
  }

  /**
   * Keep dismisses through a NoOpDialogListener, and only Discard runs the given listener, so each
   * caller chooses what discarding does.
   */
  void showDiscardDialog(DialogInterface.OnClickListener saveRideExitListener) {
    android.support.v7.app.AlertDialog.Builder builder =
        new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialog);
    builder.setTitle(R.string.discard_ride_question);
    builder.setMessage(R.string.save_ride_confirm_back);
    builder.setPositiveButton(R.string.keep, new NoOpDialogListener(this));
    builder.setNegativeButton(R.string.discard, saveRideExitListener);
    builder.create().show();
  }

  public static void start(Context context, Ride ride) {
    Intent intent = new Intent(context, SaveRideActivity.class);
    intent.putExtra("com.zalletro.extra.ride", ride);
    // The new-task flag lets this be started from a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
