/*
 * Click handler for each firmware row: it passes the tapped view and the holder's currently bound
 * UpdateInfo to the adapter's listener, if one is set.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import android.view.View;

class FirmwareClickDispatcher implements View.OnClickListener {
    final FirmwareAdapter.FirmwareHolder holder;
    final FirmwareAdapter adapter;

    FirmwareClickDispatcher(FirmwareAdapter.FirmwareHolder holder, FirmwareAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        if(adapter.listener != null)
            adapter.listener.onFirmwareClick(view, holder.firmware);
    }
}
