package com.zalletro.sensitivusgauge;

import android.support.v4.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.util.Version;

/**
 * A fragment presenting firmware update choices to the user.
 */
public class SelectFirmwareUpdateFragment extends DialogFragment {

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface Listener {

        /**
         * Invoked when the user selects a firmware update to apply.
         * @param selected update selected
         */
        void onUpdateSelected(DialogFragment dialog, UpdateInfo selected);

        /**
         * Invoked if the user cancels / abandons the selection.
         */
        void onSelectionCancelled(DialogFragment dialog);
    }

    /**
     * newInstance and onCreateDialog must use the same keys, or the arguments are not found.
     */
    public static String updateInfoKey = "UpdateInfo";
    public static String versionKey = "ApplicationVersion";

    Listener listener;
    BLEService service;
    ArrayAdapter<UpdateInfo> adapter;
    /**
     * Starts false, so the first title asks the user to connect. It only changes in updateTitle.
     */
    boolean connected;
    /**
     * Set by FirmwareChoiceListener. If it is still false at destroy, the host is told the
     * selection was cancelled.
     */
    boolean selectionMade = false;

    IntentFilter filter = new IntentFilter();
    BroadcastReceiver receiver = new ConnectionReceiver(this);

    public SelectFirmwareUpdateFragment() {
        filter.addAction("com.zalletro.action.connect.connected");
        filter.addAction("com.zalletro.action.connect.disconnected");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException ex) {
            // Rethrown with the activity named, so the missing interface is easy to spot.
            throw new ClassCastException(activity.toString() +
                    " must implement SelectFirmwareUpdateFragment.Listener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The arguments come from newInstance. A fragment built with the bare constructor has none
        // and fails here.
        // Copied, since arguments restored from a parcel hold a plain Parcelable[].
        android.os.Parcelable[] parcelables = bundle.getParcelableArray(updateInfoKey);
        UpdateInfo[] updates = java.util.Arrays.copyOf(parcelables, parcelables.length, UpdateInfo[].class);
        Version version   = bundle.getParcelable(versionKey);

        adapter = new FirmwareListAdapter(this, getActivity(),
                android.R.layout.select_dialog_singlechoice, updates, version);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialog);
        // Taken from the cached flag. Later broadcasts and the service binding change it through
        // updateTitle.
        builder.setTitle(connected ? R.string.selectFirmwareVersion : R.string.connect_to_update);
        builder.setAdapter(adapter, new FirmwareChoiceListener(this, updates, version));
        return builder.create();
    }

    @Override
    public void onDestroy() {
        if (!selectionMade) {
            listener.onSelectionCancelled(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null) {
            // Undoes exactly what onResume registers and binds, so each resume pairs with one
            // pause.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            activity.unbindService(serviceConnection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
            activity.bindService(new Intent(getActivity(), BLEService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Creates an instance of this dialog with the specified firmware
     * updates to chose from. It is recommended that user code use this
     * static method instead of the constructor.
     *
     * @param updateInfoList updates to present to the user
     * @param version currently installed version
     * @return a new instance of this fragment
     */
    public static SelectFirmwareUpdateFragment newInstance(
            UpdateInfo[] updateInfoList, Version version) {
        SelectFirmwareUpdateFragment instance = new SelectFirmwareUpdateFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArray(updateInfoKey, updateInfoList);
        bundle.putParcelable(versionKey, version);
        instance.setArguments(bundle);

        return instance;
    }

    /**
     * Created at field initialization, so it already exists when onResume first binds.
     */
    private ServiceConnection serviceConnection = new BleServiceConnection(this);

    void updateTitle() {
        Dialog dialog = getDialog();
        // Events can arrive before the dialog exists. Then nothing changes and connected keeps its
        // old value.
        if (dialog != null) {
            BLEService s = service;
            boolean newState = s != null && s.isConnected();
            // Only a real change retitles the dialog and refreshes the adapter, so repeated
            // broadcasts do nothing.
            if (connected != newState) {
                dialog.setTitle(newState ? R.string.selectFirmwareVersion : R.string.connect_to_update);
                // Stored before the adapter is notified, so a redraw reading connected sees the
                // new value.
                connected = newState;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
