/*
 * Item-click handler for ConnectActivity's device list that starts a connection to the tapped
 * entry. It marks the tapped row Connecting and every other row Inactive, then refreshes the
 * adapter. It then stores the device through saveDevice and asks BLEService to connect by address
 * and name.
 */
package com.zalletro.sensitivusgauge.UI;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.zalletro.sensitivusgauge.SearchResultList;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

class DeviceClickListener implements AdapterView.OnItemClickListener {
    final ConnectActivity activity;

    DeviceClickListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            SearchResultList.SearchResult entry = activity.scanResults.getResult(i);

            // Don't reconnect when already connected or connecting.
            if (entry.status == SearchResultList.ConnectionState.Connected || entry.status == SearchResultList.ConnectionState.Connecting) {
                return;
            }

            // Only one row can be Connecting at a time, so every other entry is reset. For
            // example, tapping index 2 of 4 leaves rows 0, 1 and 3 Inactive.
            int c = activity.scanResults.size();

            for (int j = 0; j < c; ++j) {
                activity.scanResults.getResult(j).status = (j == i ? SearchResultList.ConnectionState.Connecting : SearchResultList.ConnectionState.Inactive);
            }

            activity.deviceAdapter.notifyDataSetChanged();

            String address = entry.address;
            String name = entry.name;

            activity.saveDevice(address, name);
            BLEService.requestConnect(activity, address, name);
        }
        catch (Exception e) {
            Log.e("SGBLE.Connect", "Error selecting device");
        }
    }
}
