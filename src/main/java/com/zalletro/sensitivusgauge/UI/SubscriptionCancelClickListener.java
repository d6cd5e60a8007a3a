/*
 * Preference click handler that asks the fragment's SubscriptionService, when one is present, to
 * refresh subscriptions. It returns false, so default click handling still runs.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

import com.zalletro.sensitivusgauge.license.SubscriptionService;

class SubscriptionCancelClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment fragment;

    SubscriptionCancelClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SubscriptionService ss = fragment.subscriptionService;

        if (ss != null) {
            ss.refreshSubscriptions();
        }

        return false;
    }
}
