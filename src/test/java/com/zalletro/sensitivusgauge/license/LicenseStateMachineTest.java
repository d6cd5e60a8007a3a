/*
 * Tests the licence state machine by calling its event methods in the order a meter connection
 * produces them. Every listener and server callback worth checking is added to one list as a short
 * tag, so each test can assert which callbacks happened and often which came last. The fake
 * subscription source only hands back what `localSubscription`, `localLicense` and `assignable`
 * hold, so a test sets these fields before it connects. Tests that run several connections call
 * `reset()` between them.
 */
package com.zalletro.sensitivusgauge.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalletro.sensitivusgauge.license.model.PowerMeter;
import com.zalletro.sensitivusgauge.license.model.Subscription;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The licence rules the state machine applies when a power meter connects. */
public class LicenseStateMachineTest {
    /**
     * The one meter address used for every call and set on every licence built here.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * One day in milliseconds (24 × 3600 × 1000 = 86,400,000). Tests add it to the current time or
     * subtract it to get a date that is still ahead or already past.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** What the machine asked for, in order; the local data it is given. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Returned by `fetchSubscription` for any address. It stays null unless a test sets it.
     */
    private Subscription localSubscription;
    private PowerMeter localLicense;
    /**
     * Answers `canAssignSubscription` and is false until a test sets it. It decides between the
     * assign prompt and the purchase prompt.
     */
    private boolean assignable;

    /**
     * Listener callbacks become tags: "status", "version", "done" or "failed", "renew" for the
     * scan start, and "unlock". State changes add the state name itself, which is how
     * "nothingPending" reaches the list. The remaining callbacks record nothing.
     */
    private final LicenseStateMachine machine = new LicenseStateMachine(new LicenseStateMachine.StateMachineListener() {
        public void onLoadLicenceStatus() { calls.add("status"); }
        public void onStateChanged(String state) { calls.add(state); }
        public void onSubscriptionChecked(boolean checked) { }
        public void onLoadDeviceVersion() { calls.add("version"); }
        public void onProcessingChanged(boolean success) { calls.add(success ? "done" : "failed"); }
        public void onAskSubscription() { }
        public void onAskSubscriptionRetry() { }
        public void startPowermeterScan() { calls.add("renew"); }
        public void unlockPowermeter() { calls.add("unlock"); }
        public void onProcessingStarted() { }
        public void onAskSubscriptionRefresh() { }
    }, new LicenseStateMachine.SubscriptionSource() {
        public Subscription fetchSubscription(String address) { return localSubscription; }
        public boolean canAssignSubscription() { return assignable; }
        public PowerMeter findLicense(String address) { return localLicense; }
    }, new LicenseStateMachine.ServerActions() {
        // Server actions become tags as well. An assignment records its id, so a test can check
        // for one id exactly, such as "assign 7".
        public void refreshSubscriptionList2() { calls.add("refresh"); }
        public void assignSubscription(int id, String address) { calls.add("assign " + id); }
        public void beginPowermeterUse(String address) { calls.add("beginuse"); }
        public void createPowermeter(String address) { calls.add("create"); }
    });

    /**
     * Builds a server licence for ADDRESS. A null `freeDataUntil` leaves the licence with no
     * free-data date.
     */
    private static PowerMeter license(Date freeDataUntil, boolean unlocked) {
        PowerMeter pm = new PowerMeter();
        pm.setAddress(ADDRESS);
        pm.setFreeDataUntil(freeDataUntil);
        pm.setUnlocked(unlocked);
        return pm;
    }

    private static Subscription paidUntil(Date date) {
        Subscription s = new Subscription();
        s.setPaidUntil(date);
        return s;
    }

    /** Connects a client-code-5 meter without a permanent licence and answers the create call. */
    private void connect(PowerMeter fromServer) {
        // The calls follow the connection order: connect, device info, then subscription status,
        // then the server's licence.
        machine.connectPowermeter(ADDRESS);
        machine.onInfoStatus(5);
        machine.onSubscriptionStatus(false);
        machine.onPowermeterLicense(fromServer);
    }

    private String last() {
        // Throws if nothing was recorded, because index -1 is out of range.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void onlyClientCodeFiveMetersAreLicensed() {
        machine.connectPowermeter(ADDRESS);
        machine.onInfoStatus(3);
        assertFalse(calls.contains("status"));
        // Expects "nothingPending" as the next-to-last tag, so one more callback must follow it.
        assertEquals("nothingPending", calls.get(calls.size() - 2));
    }

    @Test
    public void aPermanentLicenceNeedsNothingMore() {
        machine.connectPowermeter(ADDRESS);
        machine.onInfoStatus(5);
        machine.onSubscriptionStatus(true);
        machine.onPowermeterLicense(license(null, true));
        assertFalse(calls.contains("unlock") || calls.contains("renew"));
        assertTrue(calls.contains("nothingPending"));
    }

    @Test
    public void anUnlockedMeterIsMadePermanentOnce() {
        // An unlocked licence with no free-data date must end in an "unlock" request. After the
        // unlock is confirmed, a later assign request must not reach the server.
        connect(license(null, true));
        assertEquals("unlock", last());
        machine.onPowermeterUnlocked();
        machine.requestAssign(7, ADDRESS);
        assertFalse(calls.contains("assign 7"));
    }

    @Test
    public void tripsAreRenewedOnlyWhilePaidOrFree() {
        // Paid a day ahead with free data ended a day ago, the connection must end by asking for
        // "renew".
        localSubscription = paidUntil(new Date(System.currentTimeMillis() + DAY));
        connect(license(new Date(System.currentTimeMillis() - DAY), false));
        assertEquals("renew", last());

        // Both reset and clear are needed, so the `contains` check below sees only the second
        // connection.
        machine.reset();
        calls.clear();
        // With both the payment and the free data a day in the past, no renewal may happen and
        // processing must end with "done".
        localSubscription = paidUntil(new Date(System.currentTimeMillis() - DAY));
        connect(license(new Date(System.currentTimeMillis() - DAY), false));
        assertFalse(calls.contains("renew"));
        assertEquals("done", last());
    }

    @Test
    public void promptsComeInOrderTrialAssignPurchase() {
        // With no free-data date the trial prompt is expected. The list is not cleared between
        // these runs because only the prompt flags are checked.
        connect(license(null, false));
        machine.onUserRefreshDone();
        assertTrue(machine.isPromptStartTrial());

        machine.reset();
        assignable = true;
        // Free data has expired and assignment is possible, so the assign prompt is expected. The
        // purchase prompt follows only when `assignable` is false.
        connect(license(new Date(System.currentTimeMillis() - DAY), false));
        machine.onUserRefreshDone();
        assertTrue(machine.isPromptToAssign());

        machine.reset();
        assignable = false;
        connect(license(new Date(System.currentTimeMillis() - DAY), false));
        machine.onUserRefreshDone();
        assertTrue(machine.isPromptToPurchase());
    }

    @Test
    public void aRefusingServerEndsInTheFailurePathWithoutPrompt() {
        machine.connectPowermeter(ADDRESS);
        machine.onInfoStatus(5);
        machine.onSubscriptionStatus(false);
        // The first server failure must lead to a subscription-list refresh. The second must end
        // processing as "failed" with no prompt and no renewal.
        machine.onServerFailure();
        assertEquals("refresh", last());
        machine.onServerFailure();
        assertEquals("failed", last());
        assertFalse(machine.isPromptStartTrial() || machine.isPromptToAssign() || machine.isPromptToPurchase());
        assertFalse(calls.contains("renew"));
    }

    @Test
    public void aTrialStartsOnlyWhenNothingIsPendingAndRenewsWhenGranted() {
        // Requested before any meter has connected, a trial must not call the server.
        machine.onStartTrialRequested();
        assertFalse(calls.contains("beginuse"));
        connect(license(null, false));
        machine.onUserRefreshDone();
        // The trial prompt is cancelled before the request, so no prompt is pending when it is
        // asked for again.
        machine.cancelPrompt();
        machine.onStartTrialRequested();
        assertEquals("beginuse", last());
        // A trial licence whose free data runs until tomorrow must lead straight to a renewal.
        machine.onTrialStarted(license(new Date(System.currentTimeMillis() + DAY), false));
        assertEquals("renew", last());
    }
}
