/*
 * Read-only view of a device link: connection state, address and version information.
 */
package com.zalletro.sensitivusgauge;

import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;

public interface DeviceInfo {
    boolean isConnected();
    String getDeviceAddress();
    DeviceVersionInformation getVersionInformation();
}
