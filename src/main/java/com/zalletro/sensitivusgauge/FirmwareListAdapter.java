/*
 * Renders the available firmware updates for SelectFirmwareUpdateFragment, one row per UpdateInfo,
 * and marks the row that matches the given version. Rows read the fragment's connected flag each
 * time they are drawn or checked, so whether rows can be selected and which arrows show follow the
 * connection state whenever the list is redrawn.
 */
package com.zalletro.sensitivusgauge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.util.Version;

import java.util.Locale;

class FirmwareListAdapter extends ArrayAdapter<UpdateInfo> {
  /**
   * Read for its connected flag and for string resources.
   */
  final SelectFirmwareUpdateFragment screen;
  /**
   * The major and minor of this version pick the row that gets arrow level 1.
   */
  final Version version;

  FirmwareListAdapter(SelectFirmwareUpdateFragment screen,
                      Context context,
                      int resource, UpdateInfo[] objects,
                      Version version) {
    super(context, resource, objects);
    this.screen = screen;
    this.version = version;
  }

  /**
   * Shows the firmware major and minor as "major.minor". Arrow level 1 marks the entry whose pair
   * equals version's major and minor. Other rows show level 0 only while screen is connected;
   * otherwise the arrow is hidden. Beta entries get the beta marker prefix.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LinearLayout landscapeView;
    // A new row is a LinearLayout that holds the inflated firmware_view, because inflate attaches
    // the layout to it; a recycled row is cast back to that LinearLayout.
    if (convertView == null) {
      landscapeView = new LinearLayout(getContext());
      String inflater = Context.LAYOUT_INFLATER_SERVICE;
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
      vi.inflate(R.layout.firmware_view, landscapeView, true);
    } else {
      landscapeView = (LinearLayout) convertView;
    }
    UpdateInfo updateInfo = getItem(position);
    TextView versionTextView = (TextView) landscapeView.findViewById(R.id.versionTextView);
    versionTextView.setText(
        String.format(Locale.getDefault(), "%d.%d",
            updateInfo.getFirmwareMajor(), updateInfo.getFirmwareMinor()));
    ImageView arrow = (ImageView) landscapeView.findViewById(R.id.update_arrow);
    if(updateInfo.getFirmwareMajor() == version.getMajor() &&
       updateInfo.getFirmwareMinor() == version.getMinor()) {
      arrow.setVisibility(View.VISIBLE);
      arrow.setImageLevel(1);
      // this one
    } else if(screen.connected) {
      arrow.setVisibility(View.VISIBLE);
      arrow.setImageLevel(0);
    } else {
      arrow.setVisibility(View.GONE);
    }
    String details = updateInfo.getLabel();
    TextView newsFlashTextView = (TextView) landscapeView.findViewById(R.id.newsFlashTextView);
    if(updateInfo.isBeta()) {
      newsFlashTextView.setText(screen.getString(R.string.beta_marker) + " " + details);
    } else {
      newsFlashTextView.setText(details);
    }
    return landscapeView;
  }

  /**
   * Every row is disabled while the fragment is not connected, so none can be picked.
   */
  @Override
  public boolean isEnabled(int position) {
    return screen.connected;
  }

}
