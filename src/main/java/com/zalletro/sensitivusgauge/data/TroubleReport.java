/*
 * Data holder for one troubleshooting report. It holds phone and app details, the signed-in user,
 * subscriptions, the power meter and license status both initially and after a refresh, factory
 * settings before and after, and trace and event logs. Only uploadType and events start with
 * values; every other field stays null, false or 0 until set.
 */
package com.zalletro.sensitivusgauge.data;

import com.zalletro.sensitivusgauge.btsmart.BikeSensorProtocol;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.btsmart.FactorySettings;

import java.util.Date;
import java.util.LinkedList;

public class TroubleReport {
    /**
     * Fixed tag naming the kind of upload.
     */
    public String uploadType = "TroubleShootingReport";

    public String address;

    public Date uploadDateTime;

    public String name;

    public PhoneInfo phoneInfo;

    public String userComment;

    public boolean fixedSomething;

    public com.zalletro.sensitivusgauge.license.model.Subscription initialSubscriptionUsed;

    public com.zalletro.sensitivusgauge.license.model.Subscription subscriptionUsed;

    public com.zalletro.sensitivusgauge.license.model.Subscription[] initialSubscriptions;

    public com.zalletro.sensitivusgauge.license.model.Subscription[] refreshedSubscriptions;

    public com.zalletro.sensitivusgauge.license.model.PowerMeter initialPowermeter;

    public com.zalletro.sensitivusgauge.license.model.PowerMeter refreshedPowermeter;

    public BikeSensorProtocol.TripStatus initialLicenseStatus;

    public BikeSensorProtocol.TripStatus refreshedLicenseStatus;

    public String initialFormattedLicenseStatus;

    public String afterFormattedLicenseStatus;

    public LinkedList<TraceEntry> subscriptionServiceTrace;

    /**
     * Created empty so events can be appended directly. subscriptionServiceTrace, by contrast,
     * starts null.
     */
    public LinkedList<String> events = new LinkedList<>();

    public ReportUser userInfo;

    public String appVersion;

    public String appFlavor;

    public FactorySettings beforeFactorySettings;

    public FactorySettings afterFactorySettings;

    public DeviceVersionInformation deviceVersionInformation;
}
