/*
 * Drives the licence check for one power meter as a state machine, from Bluetooth connection
 * through server lookups to an unlocked, renewed or prompting end state. Each public or package
 * method is an event (connection, device reply, server result, user action) that acts only when
 * the current state matches and otherwise does nothing. Work goes out through ServerActions for
 * server requests and through StateMachineListener for device requests and UI signals;
 * SubscriptionSource supplies cached data. Every transition goes through setState, which also
 * raises or clears the busy flag, so states and busy notifications stay in step.
 */
package com.zalletro.sensitivusgauge.license;

import com.zalletro.sensitivusgauge.license.model.PowerMeter;
import com.zalletro.sensitivusgauge.license.model.Subscription;

import java.util.Date;

/*
 * Subscription State Machine
 */

public class LicenseStateMachine {

    /**
     * Local lookups. They seed a subscription before any server call, stand in for the server when
     * a request fails, and let an assignment start while no meter is connected.
     */
    public static interface SubscriptionSource {
        Subscription fetchSubscription(String device_address);

        boolean canAssignSubscription();
        PowerMeter findLicense(String address);
    }

    /**
     * The handler in this package runs each request synchronously and reports back through
     * onUserRefreshDone, onPowermeterLicense, onTrialStarted, onAssignDone or onServerFailure
     * before the call returns.
     */
    public static interface ServerActions {

        void refreshSubscriptionList2();
        void assignSubscription(int subscription_id, String address);
        void beginPowermeterUse(String address);
        void createPowermeter(String address);
    }

    /**
     * setState treats nothingPending, disconnectedAndIdle and the three prompt states as idle;
     * every other state counts as busy work in progress.
     */
    public enum LicenseState {
        disconnectedAndIdle,
        disconnectedRefreshSubscriptions,
        disconnectedAssignSubscriptions,
        powermeterGetInfo,
        powermeterGetSubscriptionStatus,
        powermeterUnlocking,
        serverGetPowermeter,
        serverRefreshSubscriptions,
        serverAssignSubscription,
        powermeterRenewTrips,
        promptUserStartTrial,
        promptUserToAssign,
        promptUserToPurchase,
        nothingPending,
        serverStartTrial,
        userRefreshPowermeter,
        userRefreshSubscriptions
    }

    public static interface StateMachineListener {
        void onLoadLicenceStatus();
        void onStateChanged(String state);
        void onSubscriptionChecked(boolean subscriptionChecked);
        void onLoadDeviceVersion();
        void onProcessingChanged(boolean busy);
        void onAskSubscription();
        void onAskSubscriptionRetry();
        void startPowermeterScan();
        void unlockPowermeter();
        void onProcessingStarted();
        void onAskSubscriptionRefresh();
    }

    private final ServerActions server;
    private final SubscriptionSource source;
    private final StateMachineListener listener;

    /**
     * The initial state is idle and busy starts false, so the first busy transition reports
     * processing started.
     */
    private LicenseState state = LicenseState.disconnectedAndIdle;
    private String address;
    private PowerMeter license;
    private Subscription subscription;
    /**
     * Once true, applyLicense goes straight to nothingPending and requestAssign refuses
     * assignments from nothingPending; only reset and connectPowermeter clear it.
     */
    private boolean permanentLicence;
    private boolean subscriptionChecked = false;
    private boolean busy;
    /**
     * Cleared when a busy period starts and reported, inverted, when it ends, so one failure
     * anywhere in a run marks the whole run as failed.
     */
    private boolean serverFailed = false;

    LicenseStateMachine(StateMachineListener listener, SubscriptionSource source, ServerActions server) {
        this.listener = listener;
        this.source = source;
        this.server = server;
    }

    /**
     * Setting the same state again is a no-op, so neither the trace nor the busy callbacks fire
     * twice.
     */
    private void setState(LicenseState state) {
        if (this.state != state) {
            this.state = state;

            // The listener sees the new state before any busy change is reported.
            listener.onStateChanged(this.state.toString());

            switch (this.state) {
                case nothingPending:
                case disconnectedAndIdle:
                case promptUserStartTrial:
                case promptUserToAssign:
                case promptUserToPurchase:
                    endBusy();
                    break;
                default:
                    startBusy();
                    break;
            }
        }
    }

    /**
     * Unless the licence is already permanent, an unlocked licence triggers the device unlock, and
     * otherwise a cached subscription is evaluated at once. Only with no cached subscription is
     * the server asked for the list.
     */
    private void applyLicense(PowerMeter license) {

        this.license = license;

        if (permanentLicence) {
            setState(LicenseState.nothingPending);
        } else if (license != null && license.isUnlocked()) {
            setState(LicenseState.powermeterUnlocking);
            listener.unlockPowermeter();
        } else {
            // With no cached subscription, the refresh result arrives in onUserRefreshDone or
            // onServerFailure under serverRefreshSubscriptions.
            Subscription subscription = source.fetchSubscription(address);
            if (subscription != null) {
                applySubscription(subscription);
            } else {
                setState(LicenseState.serverRefreshSubscriptions);
                // The state must be set before this call because the synchronous callback
                // dispatches on it.
                server.refreshSubscriptionList2();
            }
        }
    }

    /**
     * Only the idle-to-busy edge resets serverFailed and notifies, so chained busy states form one
     * processing run.
     */
    private void startBusy() {
        if (!busy) {
            serverFailed = false;
            busy = true;
            listener.onProcessingStarted();
        }
    }

    /**
     * Reports success as true unless a server failure happened during this run.
     */
    private void endBusy() {
        if (busy) {
            busy = false;
            listener.onProcessingChanged(!serverFailed);
        }
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * The idle transition comes first, so the run ends with the failure flag left by the last
     * request.
     */
    public void reset() {
        setState(LicenseState.disconnectedAndIdle);
        permanentLicence = false;
        address = null;
        license = null;
        subscription = null;
        subscriptionChecked = false;
        setSubscriptionChecked(subscriptionChecked);
    }

    /**
     * The licence becomes permanent only after the device confirms the unlock requested in
     * powermeterUnlocking.
     */
    void onPowermeterUnlocked() {
        switch (state) {
            case powermeterUnlocking:
                setState(LicenseState.nothingPending);
                permanentLicence = true;
                break;
        }
    }

    /**
     * Dismissing a prompt leaves the licence state as it is and just returns to idle.
     */
    void cancelPrompt() {
        switch (state) {
            case promptUserToAssign:
            case promptUserToPurchase:
            case promptUserStartTrial:
                setState(LicenseState.nothingPending);
                break;
        }
    }

    /**
     * Each busy state has its own fallback. Some end the run idle, while the licence and refresh
     * states carry on with cached data. The flag stays set because the run is still busy, so the
     * final notification reports the failure.
     */
    void onServerFailure() {
        switch (state) {
            case disconnectedRefreshSubscriptions:
                serverFailed = true;
                setState(LicenseState.disconnectedAndIdle);
                break;
            case serverGetPowermeter:
                serverFailed = true;
                // Falls back to the locally stored licence, which may be null; applyLicense still
                // runs with it.
                license = source.findLicense(address);
                applyLicense(license);
                break;
            case userRefreshPowermeter:
            case userRefreshSubscriptions:
            case serverStartTrial:
                serverFailed = true;
                setState(LicenseState.nothingPending);
                break;
            case serverRefreshSubscriptions:
                serverFailed = true;
                // A null cached subscription is allowed; applySubscription then picks a prompt or
                // idle from the licence alone.
                applySubscription(source.fetchSubscription(address));
                break;
            case serverAssignSubscription:
                serverFailed = true;
                setState(LicenseState.nothingPending);
                break;
            case disconnectedAssignSubscriptions:
                serverFailed = true;
                setState(LicenseState.disconnectedAndIdle);
                break;
        }
    }

    /**
     * Handles a completed subscription list refresh in three contexts: a disconnected refresh, a
     * user refresh after a licence refresh, or a server-driven one.
     */
    void onUserRefreshDone() {
        switch (state) {
            case disconnectedRefreshSubscriptions:
                setState(LicenseState.disconnectedAndIdle);
                break;
            case userRefreshSubscriptions:
                // The checked flag is cleared first and only set again when no renewal or unlock
                // follows.
                setSubscriptionChecked(false);

                subscription = source.fetchSubscription(address);
                // Here the permanent flag only matters if the licence is unlocked; it decides
                // between ending now and sending the unlock.
                if (license != null && license.isUnlocked()) {
                    if (permanentLicence) {
                        setState(LicenseState.nothingPending);
                    } else {
                        setState(LicenseState.powermeterUnlocking);
                        listener.unlockPowermeter();
                    }
                } else if (isSubscriptionValid(subscription)) {
                    setState(LicenseState.powermeterRenewTrips);
                    listener.startPowermeterScan();
                } else {
                    setState(LicenseState.nothingPending);
                    setSubscriptionChecked(true);
                }
                break;
            case serverRefreshSubscriptions:
                applySubscription(source.fetchSubscription(address));
                break;
        }
    }

    /**
     * A successful assignment always triggers a list refresh. When connected it runs under
     * userRefreshSubscriptions, so a now-valid subscription starts a renewal scan.
     */
    void onAssignDone() {
        switch (state) {
            case serverAssignSubscription:
                setState(LicenseState.userRefreshSubscriptions);
                server.refreshSubscriptionList2();
                break;
            case disconnectedAssignSubscriptions:
                setState(LicenseState.disconnectedRefreshSubscriptions);
                server.refreshSubscriptionList2();
                break;
        }
    }

    void onRenewDone() {
        switch (state) {
            case powermeterRenewTrips:
                setState(LicenseState.nothingPending);
                break;
        }
    }

    /**
     * From idle or a prompt the licence is refetched first, and the subscription list follows in
     * onPowermeterLicense. Without a meter only the list is refreshed.
     */
    void onRefreshRequested() {
        switch (state) {
            case nothingPending:
            case promptUserStartTrial:
            case promptUserToAssign:
            case promptUserToPurchase:
                setState(LicenseState.userRefreshPowermeter);
                server.createPowermeter(address);
                break;
            case disconnectedAndIdle:
                setState(LicenseState.disconnectedRefreshSubscriptions);
                server.refreshSubscriptionList2();
                break;
        }
    }

    /**
     * A trial can only start from nothingPending; other states, including promptUserStartTrial,
     * ignore the request.
     */
    void onStartTrialRequested() {
        switch (state) {
            case nothingPending:
                setState(LicenseState.serverStartTrial);
                server.beginPowermeterUse(address);
                break;
        }
    }

    boolean isSubscriptionChecked() {
        return subscriptionChecked;
    }

    boolean isPromptToAssign() {
        return state == LicenseState.promptUserToAssign;
    }

    boolean isPromptToPurchase() {
        return state == LicenseState.promptUserToPurchase;
    }

    boolean isPromptStartTrial() {
        return state == LicenseState.promptUserStartTrial;
    }

    private void setSubscriptionChecked(boolean subscriptionChecked) {
        if (this.subscriptionChecked != subscriptionChecked) {
            this.subscriptionChecked = subscriptionChecked;
            listener.onSubscriptionChecked(subscriptionChecked);
        }
    }

    /**
     * Valid cover goes straight to a renewal scan. Otherwise the first match wins: no licence ends
     * idle, no free-data date offers a trial, an assignable subscription asks to assign, and no
     * subscription asks to purchase. For example, a licence with an expired free-data date,
     * canAssignSubscription false and a null subscription ends in promptUserToPurchase.
     */
    private void applySubscription(Subscription subscription) {
        this.subscription = subscription;
        if (isSubscriptionValid(subscription)) {

            setSubscriptionChecked(false);
            setState(LicenseState.powermeterRenewTrips);
            listener.startPowermeterScan();
            return;
        }

        setSubscriptionChecked(true);
        if (license == null) {
            setState(LicenseState.nothingPending);
        } else if (license.getFreeDataUntil() == null) {
            setState(LicenseState.promptUserStartTrial);
            listener.onAskSubscriptionRetry();
        } else if (source.canAssignSubscription()) {
            setState(LicenseState.promptUserToAssign);
            listener.onAskSubscriptionRefresh();
        } else if (subscription == null) {
            setState(LicenseState.promptUserToPurchase);
            listener.onAskSubscription();
        } else {
            setState(LicenseState.nothingPending);
        }
    }


    public PowerMeter getLicense() {
        return license;
    }

    /**
     * Only accepted while disconnected. A non-null address clears all per-device data and then
     * asks the listener for the device version, which comes back through onInfoStatus.
     */
    public void connectPowermeter(String address) {
        switch (state) {
            case disconnectedRefreshSubscriptions:
            case disconnectedAndIdle:

                if (address != null) {
                    setState(LicenseState.powermeterGetInfo);

                    permanentLicence = false;
                    license = null;
                    this.address = address;
                    subscription = null;
                    listener.onLoadDeviceVersion();
                } else {
                    // A null address moves to nothingPending, which is idle but no longer a
                    // disconnected state, so later connections are ignored until reset.
                    setState(LicenseState.nothingPending);
                }
                break;
        }
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * Only client code 5 continues to the licence status query; any other value ends the run idle.
     */
    void onInfoStatus(int clientCode) {
        switch (state) {
            case powermeterGetInfo:
                if (clientCode == 5) {
                    setState(LicenseState.powermeterGetSubscriptionStatus);
                    listener.onLoadLicenceStatus();
                } else {
                    setState(LicenseState.nothingPending);
                }
                break;
        }
    }

    /**
     * Free data on the current licence counts before the subscription. For example, a licence free
     * until tomorrow is valid even when the subscription is null or expired. Without that, the
     * subscription must have a paid-until date strictly after now.
     */
    private boolean isSubscriptionValid(Subscription sub) {

        Date now = new Date();

        Date prepaidUntil = (license != null) ? license.getFreeDataUntil() : null;
        if (prepaidUntil != null && now.before(prepaidUntil)) {
            return true;
        }

        if (sub == null)
            return false;

        Date paidUntil = sub.getPaidUntil();
        if (paidUntil == null)
            return false;

        return now.before(paidUntil);
    }

    /**
     * A trial counts only when the returned licence reports valid free data. It replaces the
     * current licence when none is held, the held one has no address, or the addresses match;
     * either way the renewal scan starts.
     */
    void onTrialStarted(PowerMeter license) {
        switch (state) {
            case serverStartTrial:
                if (license != null && license.isFreeDataValid()) {
                    if (this.license == null || this.license.getAddress() == null || (
                            getLicense().getAddress().equals(license.getAddress())))
                        this.license = license;
                    setState(LicenseState.powermeterRenewTrips);
                    listener.startPowermeterScan();

                } else {
                    setState(LicenseState.nothingPending);
                }
                break;
        }
    }

    /**
     * Stores the device's permanent-licence flag before fetching the server licence, so
     * applyLicense can skip subscription handling for permanent meters.
     */
    void onSubscriptionStatus(boolean permanentLicence) {
        switch (state) {
            case powermeterGetSubscriptionStatus:
                this.permanentLicence = permanentLicence;
                setState(LicenseState.serverGetPowermeter);
                server.createPowermeter(address);
                break;
        }
    }

    /**
     * On a user refresh the licence is stored without evaluation, because the subscription refresh
     * that follows decides the outcome in onUserRefreshDone.
     */
    void onPowermeterLicense(PowerMeter license) {
        switch (state) {
            case userRefreshPowermeter:
                this.license = license;
                setState(LicenseState.userRefreshSubscriptions);
                server.refreshSubscriptionList2();
                break;
            case serverGetPowermeter:
                applyLicense(license);
                break;
        }
    }

    /**
     * When connected, assigns to the given address unless the licence is permanent. When
     * disconnected, it needs a locally known licence that is not unlocked, and does nothing
     * otherwise.
     */
    void requestAssign(int subscription_id, String address) {
        switch (state) {
            case nothingPending:
                if (!permanentLicence) {
                    setState(LicenseState.serverAssignSubscription);
                    server.assignSubscription(subscription_id, address);
                }
                break;
            case disconnectedAndIdle:
                PowerMeter license = source.findLicense(address);
                if (license != null && !license.isUnlocked()) {
                    setState(LicenseState.disconnectedAssignSubscriptions);
                    server.assignSubscription(subscription_id, address);
                }
                break;
        }
    }
}
