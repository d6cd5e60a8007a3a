/*
 * Lists firmware updates that suit the connected device, shows a summary of its versions, and
 * launches the update activity when an entry is tapped. onResume binds to BLEService and registers
 * the broadcast receiver, and onPause undoes both. The service field is not set anywhere in this
 * class, so onResume builds the list and the info text from whatever service it already holds. If
 * the service is still null, the list is emptied and the not-connected text is shown. The updates
 * list is shared with FirmwareAdapter, so it is changed in place and each change is followed by
 * notifyDataSetChanged.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.adapters.FirmwareAdapter;
import com.zalletro.sensitivusgauge.UpdateInfo;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;

import java.util.LinkedList;
import java.util.List;

public class DeveloperUpdateFragment extends Fragment
{
    /**
     * This backing list is handed to FirmwareAdapter in onCreateView. It is cleared and refilled
     * in place rather than replaced, so the adapter keeps reading the same instance.
     */
    private final List<UpdateInfo> updates = new LinkedList<>();

    private final IntentFilter filter = new IntentFilter();

    private TextView versionInfoView;
    private FirmwareAdapter adapter;
    /**
     * This class never assigns this field. onResume checks it for null before asking it for
     * version information.
     */
    BLEService service;
    private ServiceConnection serviceConnection = new ActivityServiceConnection(this);

    /**
     * The filter is filled once here, before onResume() registers the receiver with it.
     */
    public DeveloperUpdateFragment()
    {
        filter.addAction("com.zalletro.action.connect.connected");
        filter.addAction("com.zalletro.action.connect.disconnected");
        filter.addAction("com.zalletro.update.infochanged");
    }

    /**
     * The same instance is registered in onResume and unregistered in onPause, so it must stay a
     * single object for the fragment's lifetime.
     */
    final BroadcastReceiver receiver = new ConnectionBroadcastReceiver(this);


    /**
     * The bundle is empty. Setting it still means getArguments returns a bundle rather than null.
     */
    public static DeveloperUpdateFragment newInstance()
    {
        DeveloperUpdateFragment fragment = new DeveloperUpdateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The adapter is only notified when something was actually removed. Entries are only added in
     * populateUpdates after an adapter null check, so the list is empty whenever the adapter is
     * null.
     */
    final void clearUpdates()
    {
        if (updates.size() != 0)
        {
            updates.clear();
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * This reads the checkbox from the inflated layout. Before onCreateView or after the view is
     * destroyed, getView is null and the answer is false.
     */
    private boolean isIgnoreBootloaderChecked()
    {
        View view = getView();
        if (view != null)
        {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.ignoreBootloaderVersion);
            return checkBox.isChecked();
        }

        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Context context = getContext();
        // This unbind pairs with the bind in onResume, so each resume/pause cycle holds exactly
        // one binding.
        context.unbindService(serviceConnection);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Intent gattServiceIntent = new Intent(getContext(), BLEService.class);
        Context context = getContext();
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // The value stays null when no service is held. That null drives both calls below into
        // their disconnected branches.
        DeviceVersionInformation deviceVersionInformation = null;
        if (service != null)
        {
            deviceVersionInformation = service.getVersionInformation();
        }

        populateUpdates(deviceVersionInformation);
        showDeviceInfo(deviceVersionInformation);
    }

    void populateUpdates(DeviceVersionInformation deviceVersionInformation)
    {
        if (adapter != null)
        {
            if (deviceVersionInformation != null)
            {
                // A null or empty result empties the list rather than keeping entries from an
                // earlier device.
                UpdateInfo[] updateInfos = LocalDatabase.findCompatibleUpdates(deviceVersionInformation, (byte) 1, null);
                if (updateInfos != null && updateInfos.length > 0)
                {
                    updates.clear();
                    for (UpdateInfo updateInfo : updateInfos)
                    {
                        updates.add(updateInfo);
                    }
                    // The adapter is given the device's application version together with the new
                    // entries, before it redraws.
                    adapter.setVersion(deviceVersionInformation.applicationVersion);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    clearUpdates();
                }
            }
            else
            {
                clearUpdates();
            }
        }
        else
        {
            clearUpdates();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_update_via_developer, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.update_list);
        // If the layout has no update_list, the adapter stays null and populateUpdates can only
        // clear.
        if (recyclerView != null)
        {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The adapter reads the same updates list that populateUpdates fills.
            adapter = new FirmwareAdapter(getContext(), updates);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new UpdateSelectionListener(this));
        }

        versionInfoView = (TextView) view.findViewById(R.id.firmware_version_info);


        return view;
    }

    void startFirmwareUpdate(UpdateInfo update)
    {
        // While the service reports an update in progress, the tap is ignored. The service must be
        // non-null when this is called.
        if (!service.isUpdating())
        {
            Intent intent = new Intent(getContext(), FirmwareUpdateActivity.class);
            intent.putExtra("com.zalletro.update_info", update);
            if (isIgnoreBootloaderChecked())
            {
                intent.putExtra("com.zalletro.ignore_bootloader_version", true);
            }
            startActivity(intent);
            // The host activity is finished, so leaving the update screen does not return to this
            // list.
            getActivity().finish();
        }
    }

    /**
     * This builds a single line with ". " between parts, then strips a leading ". ". For example,
     * application version "1.2", no bootloader, hardware name "X", revision 3, no serial and a
     * minimum major of -1 give "Firmware version: 1.2. X revision 3". With no application version
     * but a bootloader "0.9", the text begins ". Bootloader version: 0.9" and is then trimmed.
     */
    void showDeviceInfo(DeviceVersionInformation deviceVersionInformation)
    {
        if (deviceVersionInformation != null)
        {
            StringBuilder builder = new StringBuilder();

            if (deviceVersionInformation.applicationVersion != null)
            {
                builder.append("Firmware version: ");
                builder.append(deviceVersionInformation.applicationVersion);
            }
            if (deviceVersionInformation.bootloaderVersion != null)
            {
                builder.append(". Bootloader version: ");
                builder.append(deviceVersionInformation.bootloaderVersion);
            }
            builder.append(". ");
            builder.append(deviceVersionInformation.getHardwareName());
            builder.append(" revision ");
            builder.append(deviceVersionInformation.hardwareRevision);
            String serialNumber = deviceVersionInformation.getSerialNumber();
            if (serialNumber != null)
            {
                builder.append(". ");
                builder.append(serialNumber);
            }

            // A value of -1 means no minimum is known. The 0xFF mask prints the low byte as 0–255.
            // An unknown minor prints as 'x', as in "Minimum firmware version 2.x".
            if (deviceVersionInformation.firmwareMinimumMajor != -1)
            {
                builder.append(". Minimum firmware version ");
                builder.append(deviceVersionInformation.firmwareMinimumMajor & 0xFF);
                builder.append('.');
                if (deviceVersionInformation.firmwareMinimumMinor != -1)
                {
                    builder.append(deviceVersionInformation.firmwareMinimumMinor & 0xFF);
                }
                else
                {
                    builder.append('x');
                }
            }

            // Only the category byte 0xFE adds the extra second line.
            if (deviceVersionInformation.subscriptionCategory == (byte) 0xFE)
            {
                builder.append("\nFTP20 study");
            }

            String firmwareInfo = builder.toString();
            // The text starts with ". " when the application version is null. The first separator
            // is dropped so the text does not open with punctuation.
            if (firmwareInfo.startsWith(". "))
            {
                firmwareInfo = firmwareInfo.substring(2);
            }
            versionInfoView.setText(firmwareInfo);
        }
        else
        {
            versionInfoView.setText(R.string.not_connected);
        }
    }
}
