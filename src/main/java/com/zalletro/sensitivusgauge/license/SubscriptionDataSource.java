/*
 * Answers the licence state machine's lookups from LocalDatabase: the stored power meter and the
 * active subscription for a Bluetooth address, and whether any generic subscription is left that
 * could be assigned.
 */
package com.zalletro.sensitivusgauge.license;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.license.model.PowerMeter;
import com.zalletro.sensitivusgauge.license.model.Subscription;

class SubscriptionDataSource implements LicenseStateMachine.SubscriptionSource {
    final SubscriptionService service;
    SubscriptionDataSource(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public PowerMeter findLicense(String powerMeterBtleAddr) {
        return LocalDatabase.findPowermeter(powerMeterBtleAddr);
    }

    @Override
    public Subscription fetchSubscription(String powerMeterBtleAddr) {
        return  LocalDatabase.getActiveSubscription(powerMeterBtleAddr);
    }

    @Override
    public boolean canAssignSubscription() {
        // An empty array of generic subscriptions gives false. One or more gives true.
        return LocalDatabase.getGenericSubscriptions().length > 0;
    }
}
