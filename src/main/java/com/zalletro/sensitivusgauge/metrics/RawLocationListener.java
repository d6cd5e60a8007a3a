package com.zalletro.sensitivusgauge.metrics;

import android.location.Location;
import android.location.LocationListener;

/**
 * Hands each location fix to the collector, under its monitor like every other collector call.
 */
class RawLocationListener implements LocationListener {
    final RawCollectComponent component;

    RawLocationListener(RawCollectComponent component) {
        this.component = component;
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (component.collector) {
            component.collector.writeLocation(location);
        }
    }
}
