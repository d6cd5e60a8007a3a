/*
 * Screen for reading and writing a device's factory settings through BLEService. The constructor
 * subscribes to four broadcasts: connected, disconnected, settings received and set completed.
 * onCreateView binds twelve input fields and two buttons, and onActivated enables the buttons only
 * while a connected service instance exists. The read button starts the service with a get action,
 * and the values come back in a broadcast that fills the fields. The set button opens a confirm
 * dialog whose listener parses the fields, sends them and sets awaitingSetResult until the
 * set-completed broadcast arrives.
 */
package com.zalletro.sensitivusgauge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.FactorySettings;

import java.util.Locale;

public class FactorySettingsFragment extends BroadcastFragment {
  EditText a1Input;
  EditText b1Input;
  EditText c1Input;
  EditText a2Input;
  EditText b2Input;
  EditText c2Input;
  EditText vbatFactorInput;
  EditText Z1Input;
  EditText Z2Input;
  EditText Z3Input;
  EditText Z4Input;
  EditText temperatureOffsetInput;
  Button setSettingsButton;
  Button readSettingsButton;
  /**
   * True from a confirmed set request until the next set-completed or disconnected broadcast; only
   * while it is true does a set result show a toast.
   */
  boolean awaitingSetResult;

  public static FactorySettingsFragment newInstance() {
    return new FactorySettingsFragment();
  }

  public FactorySettingsFragment() {
    // Actions are added in the constructor so the filter is complete before
    // BroadcastFragment.onResume registers the receiver with it.
    filter.addAction("com.zalletro.action.connect.connected");
    filter.addAction("com.zalletro.action.connect.disconnected");
    filter.addAction("com.zalletro.factorysetttings.got");
    filter.addAction("com.zalletro.factorysetttings.setcompleted");
  }

  @Override
  void onActivated() {
    // A missing service instance counts as not connected, so both buttons stay disabled.
    BLEService service = BLEService.getInstance();
    boolean isReady = service != null && service.isConnected();
    readSettingsButton.setEnabled(isReady);
    setSettingsButton.setEnabled(isReady);
    // Clears every field; values appear again only when a settings-received broadcast arrives.
    showSettings(null);
  }

  /**
   * All-or-nothing parse of the twelve fields. Empty or non-numeric text, or a value out of int
   * range (short range for Z3 and Z4), makes the whole result null rather than a partly filled
   * object. Example: Z3 text "40000" exceeds 32767, so the result is null.
   */
  FactorySettings readSettings() {
    FactorySettings settings;
    try {
      settings = new FactorySettings();
      settings.A1 = Integer.parseInt(a1Input.getText().toString());
      settings.B1 = Integer.parseInt(b1Input.getText().toString());
      settings.C1 = Integer.parseInt(c1Input.getText().toString());
      settings.Z1 = Integer.parseInt(Z1Input.getText().toString());
      settings.A2 = Integer.parseInt(a2Input.getText().toString());
      settings.B2 = Integer.parseInt(b2Input.getText().toString());
      settings.C2 = Integer.parseInt(c2Input.getText().toString());
      settings.Z2 = Integer.parseInt(Z2Input.getText().toString());
      settings.Z3 = Short.parseShort(Z3Input.getText().toString());
      settings.Z4 = Short.parseShort(Z4Input.getText().toString());
      settings.vbatFactor =
        Integer.parseInt(vbatFactorInput.getText().toString());
      settings.temperatureOffset =
        Integer.parseInt(temperatureOffsetInput.getText().toString());
    } catch (Exception e) {
      settings = null;
    }
    return settings;
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container, Bundle savedInstanceState
  ) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    View view =
      inflater.inflate(R.layout.fragment_factory_settings, container, false);
    readSettingsButton = (Button) view.findViewById(
      R.id.getFactorySettingsButton
    );
    setSettingsButton = (Button) view.findViewById(
      R.id.setFactorySettingsButton
    );
    a1Input = (EditText) view.findViewById(R.id.a1EditText);
    b1Input = (EditText) view.findViewById(R.id.b1EditText);
    c1Input = (EditText) view.findViewById(R.id.c1EditText);
    a2Input = (EditText) view.findViewById(R.id.a2EditText);
    b2Input = (EditText) view.findViewById(R.id.b2EditText);
    c2Input = (EditText) view.findViewById(R.id.c2EditText);
    vbatFactorInput = (EditText) view.findViewById(R.id.BatteryFactorEditText);
    Z1Input = (EditText) view.findViewById(R.id.Z1FactorEditText);
    Z2Input = (EditText) view.findViewById(R.id.Z2FactorEditText);
    Z3Input = (EditText) view.findViewById(R.id.Z3FactorEditText);
    Z4Input = (EditText) view.findViewById(R.id.Z4FactorEditText);
    temperatureOffsetInput =
      (EditText) view.findViewById(R.id.TemperatureOffsetEditText);
    return view;
  }

  @Override
  public void onFragmentClick(View view) {
    super.onFragmentClick(view);
    // Acts only on the two button ids; a click on any other view does nothing.
    switch (view.getId()) {
      default:
        break;
      case R.id.getFactorySettingsButton:
        // Nothing is shown here; the fields fill only when the settings-received broadcast reaches
        // onBroadcast.
        Intent i = new Intent(getActivity(), BLEService.class);
        i.setAction("com.zalletro.factorysetttings.get");
        getActivity().startService(i);
        break;
      case R.id.setFactorySettingsButton:
        android.support.v7.app.AlertDialog.Builder builder =
          new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        builder.setMessage("Change factory settings?");
        // Only a positive button is set, so closing the dialog any other way sends nothing.
        builder.setPositiveButton(R.string.yes, new ConfirmSetListener(this));
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        break;
    }
  }

  /**
   * A null argument blanks every field; otherwise each value is written as a decimal in the
   * default locale, for example A1 = -12 shows as "-12".
   */
  void showSettings(FactorySettings settings) {
    if (settings == null) {
      a1Input.setText("");
      b1Input.setText("");
      c1Input.setText("");
      Z1Input.setText("");
      a2Input.setText("");
      b2Input.setText("");
      c2Input.setText("");
      Z2Input.setText("");
      Z3Input.setText("");
      Z4Input.setText("");
      vbatFactorInput.setText("");
      temperatureOffsetInput.setText("");
    } else {
      a1Input.setText(
        String.format(Locale.getDefault(), "%d", settings.A1)
      );
      b1Input.setText(
        String.format(Locale.getDefault(), "%d", settings.B1)
      );
      c1Input.setText(
        String.format(Locale.getDefault(), "%d", settings.C1)
      );
      Z1Input.setText(
        String.format(Locale.getDefault(), "%d", settings.Z1)
      );
      a2Input.setText(
        String.format(Locale.getDefault(), "%d", settings.A2)
      );
      b2Input.setText(
        String.format(Locale.getDefault(), "%d", settings.B2)
      );
      c2Input.setText(
        String.format(Locale.getDefault(), "%d", settings.C2)
      );
      Z2Input.setText(
        String.format(Locale.getDefault(), "%d", settings.Z2)
      );
      Z3Input.setText(
        String.format(Locale.getDefault(), "%d", settings.Z3)
      );
      Z4Input.setText(
        String.format(Locale.getDefault(), "%d", settings.Z4)
      );
      vbatFactorInput.setText(
        String.format(Locale.getDefault(), "%d", settings.vbatFactor)
      );
      temperatureOffsetInput.setText(
        String.format(Locale.getDefault(), "%d", settings.temperatureOffset)
      );
    }
  }

  @Override
  protected void onBroadcast(Context context, Intent intent) {
    super.onBroadcast(context, intent);
    String action = intent.getAction();
    if ("com.zalletro.action.connect.connected".equals(action)) {
      readSettingsButton.setEnabled(true);
      setSettingsButton.setEnabled(true);
    } else if ("com.zalletro.action.connect.disconnected".equals(action)) {
      readSettingsButton.setEnabled(false);
      setSettingsButton.setEnabled(false);
      showSettings(null);
      awaitingSetResult = false;
    } else if ("com.zalletro.factorysetttings.got".equals(action)) {
      // A missing extra clears the fields, so values from an earlier read are not left on screen.
      FactorySettings settings = intent.getParcelableExtra(
        "factorysettings"
      );
      if (settings == null) {
        showSettings(null);
      } else {
        showSettings(settings);
      }
    } else if (
      "com.zalletro.factorysetttings.setcompleted".equals(action)
    ) {
      // Both buttons are re-enabled on every set-completed broadcast, even when this fragment did
      // not start the set.
      readSettingsButton.setEnabled(true);
      setSettingsButton.setEnabled(true);
      // Toasts only when a set was pending here and the intent carries a "success" extra. Its
      // int value tells success (non-zero) from failure (0).
      if (awaitingSetResult && intent.hasExtra("success")) {
        if (intent.getIntExtra("success", 0) != 0) {
          Toast.makeText(
            getContext(),
            R.string.set_factory_settings_completed,
            Toast.LENGTH_SHORT
          ).show();
        } else {
          Toast.makeText(
            getContext(),
            R.string.failed_setting_factory_settings,
            Toast.LENGTH_SHORT
          ).show();
        }
      }
      // Cleared in every case, so a repeated set-completed broadcast shows no second toast.
      awaitingSetResult = false;
    }
  }
}
