/*
 * Forwards a tap on a maintenance-fee row's assign button to the adapter's AssignListener, passing
 * the Subscription that bind stored under the button's tagItem tag.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import android.view.View;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.license.model.Subscription;

class AssignClickListener implements View.OnClickListener {
    final MaintenanceFeeAdapter adapter;

    AssignClickListener(MaintenanceFeeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        Subscription subscription = (Subscription)view.getTag(R.id.tagItem);
        adapter.listener.onAssign(subscription);
    }
}
