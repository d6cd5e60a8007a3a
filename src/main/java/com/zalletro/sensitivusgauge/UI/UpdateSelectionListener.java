/*
 * Forwards a tap on a firmware entry in FirmwareAdapter to the fragment's startFirmwareUpdate,
 * which launches the update only when none is already running.
 */
package com.zalletro.sensitivusgauge.UI;

import android.view.View;

import com.zalletro.sensitivusgauge.UI.adapters.FirmwareAdapter;
import com.zalletro.sensitivusgauge.UpdateInfo;

class UpdateSelectionListener implements FirmwareAdapter.FirmwareClickListener
{
    final DeveloperUpdateFragment fragment;

    UpdateSelectionListener(DeveloperUpdateFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onFirmwareClick(View view, UpdateInfo firmware)
    {
        fragment.startFirmwareUpdate(firmware);
    }
}
