/*
 * Keeps the signed-in user's subscriptions and the connected power meter's licence state in step
 * with the licence server. The constructor wires a LicenseStateMachine to three helpers that each
 * hold this service: a data source, a server request handler and an event handler. Work arrives
 * from SubscriptionReceiver broadcasts and from public calls such as refreshSubscriptions and
 * submitChoice. Most of it is queued on taskQueue, which exists only between onCreate and
 * onDestroy. Server traffic goes through getJson and sendJson, which append a path to baseUrl and
 * map JSON with Gson. Results are stored through LocalDatabase, and the status getters read the
 * state machine directly.
 */
package com.zalletro.sensitivusgauge.license;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.BikeSensorProtocol;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.data.TraceEntry;
import com.zalletro.sensitivusgauge.license.model.ApiResult;
import com.zalletro.sensitivusgauge.license.model.PowerMeter;
import com.zalletro.sensitivusgauge.license.model.Request;
import com.zalletro.sensitivusgauge.license.model.Response;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.license.model.User;
import com.zalletro.sensitivusgauge.util.ConnectionUtil;
import com.zalletro.sensitivusgauge.util.HexUtil;
import com.zalletro.sensitivusgauge.util.StringUtil;
import com.zalletro.sensitivusgauge.util.TaskQueue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps the licence and subscription state in sync with the licence server and the connected
 * power meter. Work is queued on a {@link TaskQueue}; clients bind to get a reference to the service.
 */
public class SubscriptionService extends IntentService {

    /**
     * onBind returns this, so a client bound from the same process gets the service object itself
     * and calls it directly.
     */
    public class LocalBinder extends Binder {
        public SubscriptionService getService() {
            return SubscriptionService.this;
        }
    }

    final LocalBinder binder = new LocalBinder();

    /**
     * Built with the instance and holding it. It receives nothing until onCreate registers it and
     * stops when onDestroy unregisters it.
     */
    BroadcastReceiver broadcastReceiver = new SubscriptionReceiver(this);

    /**
     * Nothing in this class adds to the list. getRequestQueue hands out this same list, not a
     * copy.
     */
    final LinkedList<TraceEntry> requestQueue = new LinkedList<>();
    /**
     * Only read here, through getStatusCode. This class never assigns it.
     */
    int statusCode;
    /**
     * Grows by one for each refreshSubscriptionList call that reaches the end after syncing.
     */
    private int refreshCount;

    final LicenseStateMachine subscriptionManager;

    /**
     * Passed to StringUtil.bytesToXorString to form baseUrl when no system property overrides it.
     */
    private static final byte [] keyCipher = {
            (byte)0xe3, (byte)0x35, (byte)0xae, (byte)0xf8, (byte)0x4a, (byte)0x0c, (byte)0xe4,
            (byte)0x93, (byte)0x71, (byte)0xf2, (byte)0x47, (byte)0x60, (byte)0xc9, (byte)0x37,
            (byte)0xca, (byte)0x1d, (byte)0x93, (byte)0x80, (byte)0x81, (byte)0x80, (byte)0x99,
            (byte)0xab, (byte)0xb8, (byte)0x4f, (byte)0x37, (byte)0xdd, (byte)0x7c, (byte)0x99,
            (byte)0x60, (byte)0x9a, (byte)0x44
    };

    /**
     * Passed through the same StringUtil routine to form saltBytes, which buildSpecialRequestId
     * mixes into its hash.
     */
    private static final byte [] saltCipher = {
            (byte)0x68, (byte)0xa1, (byte)0x80, (byte)0xa5, (byte)0xdd, (byte)0x07, (byte)0xd4,
            (byte)0xb3, (byte)0xfb, (byte)0x0d, (byte)0x19, (byte)0x95, (byte)0x8c, (byte)0x9f,
            (byte)0xc7, (byte)0x29, (byte)0xdc, (byte)0x77, (byte)0x63, (byte)0x5c, (byte)0x0d,
            (byte)0xa9
    };
    /**
     * Derived once, at class load: the setting sensitivusgauge.license_url when it is set, else
     * the byte table through StringUtil.bytesToXorString. Every request URL is baseUrl followed by
     * a path that starts with "/".
     */
    private static final String baseUrl = System.getProperty("sensitivusgauge.license_url") != null
            ? System.getProperty("sensitivusgauge.license_url") : StringUtil.bytesToXorString(keyCipher);
    /**
     * getBytes without arguments uses the platform's default charset, so the salt bytes depend on
     * that charset.
     */
    private static final byte [] saltBytes = StringUtil.bytesToXorString(saltCipher).getBytes();
    /**
     * Null until onCreate. onDestroy closes it, so enqueuing outside that span fails or is lost.
     */
    TaskQueue taskQueue;
    /**
     * This is the name used in log messages that relate to this service.
     */
    private static final String LOG_NAME = "SubscriptionService";

    /**
     * Runs on the caller's thread, not through taskQueue as the other state-machine calls here do.
     */
    public void stopSync() {
        subscriptionManager.cancelPrompt();
    }
    /**
     * Don't do multiple refreshes at the same time.
     */
    private boolean refreshing;

    /**
     * While a refresh is queued or running, further calls are dropped. The finally block clears
     * the flag even if onRefreshRequested throws, so one failure does not block all later
     * refreshes.
     */
    public void refreshSubscriptions() {
        if (!refreshing) {
            refreshing = true;
            taskQueue.enqueue(() -> {
                try {
                    subscriptionManager.onRefreshRequested();
                } finally {
                    refreshing = false;
                }
            });
        }
    }

    /**
     * Runs before onCreate, so taskQueue is still null while the state machine and its three
     * helpers are built.
     */
    public SubscriptionService() {
        super("SubscriptionService");
        SubscriptionDataSource subscriptionDataSource = new SubscriptionDataSource(this);
        ServerRequestHandler serverRequestHandler = new ServerRequestHandler (this);
        SubscriptionEventHandler eventHandler = new SubscriptionEventHandler(this);
        subscriptionManager = new LicenseStateMachine(eventHandler, subscriptionDataSource, serverRequestHandler);
    }

    /**
     * Intents sent with startService therefore reach the service and are discarded.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Work is done on the task queue instead.
    }

    final void onSignedIn() {
    }

    final void onSignedOut() {
        // Removes all stored subscriptions when the user signs out.
        LocalDatabase.clearSubscriptions();
    }

    final void onSpecialActionsRefresh() {
        Log.d(LOG_NAME, "Updating special requests");
        Request [] specialRequests = fetchSpecialRequests();
        // A null result means the fetch failed, and the stored requests are left untouched. An
        // empty array (server answered "not found") replaces them with none.
        if (specialRequests != null) {
            LocalDatabase.replaceSpecialRequests(specialRequests);
        }
    }

    /**
     * Looks up the licence-server user id and then that user's subscriptions. A user id of 0 means
     * no match was found, and an empty array is synced instead. Exceptions from the lookups
     * propagate, and then neither the sync nor the counter increment happens.
     */
    public void refreshSubscriptionList() throws IOException {
        if (!AuthPreferences.isLoggedIn(this)) {
            throw new IOException("Not refreshing subscription list. User not logged in.");
        }

        int userId = loadUserId();

        Subscription[] subscriptions =
                (userId != 0) ? fetchSubscriptions(userId) : new Subscription[] { };

        LocalDatabase.syncSubscriptions(subscriptions);

        refreshCount++;
        Log.d(LOG_NAME, "Refreshed subscriptions");
    }

    /**
     * Tries the cached id first, then a server lookup by identity-provider id, then a lookup by
     * e-mail. A server lookup counts only when exactly one user comes back, so zero, several or a
     * null body leaves 0. For example, with nothing cached, the id lookup returns two users and
     * the e-mail lookup returns one user with id 42, so 42 is returned and cached.
     */
    private int loadUserId() throws IOException {
        // Check cache
        int userId = AuthPreferences.getLicenseUserId(this);
        // True when no id was cached. Only then is a found id written back at the end.
        boolean isOldUser = userId == 0;

        if (userId == 0) {
            // Check server for userID
            String auth0Id = AuthPreferences.getUserId(this);
            if (auth0Id != null) {
                User[] users = getJson(String.format("/users?auth0id=%s", urlEncode(auth0Id)), User[].class);
                if (users != null && users.length == 1) {
                    userId = users[0].getUserID();
                }
            }
        }

        if (userId == 0) {
            // Fall back to looking the user up by e-mail address.
            String email = AuthPreferences.getEmail(this);
            if (email != null) {
                User[] users = getJson(String.format("/users?email=%s", urlEncode(email)),
                        User[].class);
                if (users != null && users.length == 1) {
                    userId = users[0].getUserID();
                }
            }
        }

        if (isOldUser && userId != 0) {
            AuthPreferences.setLicenseUserId(this, userId);
        }

        return userId;
    }

    /**
     * Trims each power-meter address, and stores the trimmed value only when trimming changed it.
     * For example, " AA:BB " becomes "AA:BB", so the stored address holds no surrounding spaces.
     */
    private Subscription [] fetchSubscriptions(int userId) throws IOException {
        String url = String.format(Locale.ENGLISH,
                "/subscriptions?userid=%d", userId);
        Subscription[] subscriptions = getJson(url, Subscription[].class);
        for (Subscription s : subscriptions) {
            String address = s.getPowermeterAddress();
            if (address != null) {
                String trimmedAddress = address.trim();
                if (!trimmedAddress.equals(address)) {
                    s.setPowermeterAddress(trimmedAddress);
                }
            }
        }
        return subscriptions;
    }

    /**
     * The two catch blocks let callers tell cases apart. FileNotFoundException, which getJson
     * rethrows unwrapped and HttpURLConnection throws for a not-found status, yields an empty
     * array. Any other failure yields null.
     */
    private Request [] fetchSpecialRequests() {
        try {
            String url = "/specialrequests/" + buildSpecialRequestId();
            return getJson(url, Request[].class);
        } catch (FileNotFoundException e) {
            return new Request [] {};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hashes the user id's bytes and then the salt bytes in a single digest, and returns the
     * digest as upper-case hex: 32 bytes give 64 characters. A null user id makes getBytes throw
     * NullPointerException, which this method does not catch.
     */
    private String buildSpecialRequestId() {
        String userId = AuthPreferences.getUserId(this);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(userId.getBytes());
            md.update(saltBytes);
            byte [] sha256 = md.digest();
            return HexUtil.toHex(sha256).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the receiver is registered, so no broadcast can arrive while taskQueue is
        // still null.
        taskQueue = new TaskQueue();

        // Names every action that SubscriptionReceiver.onReceive switches on, one addAction per
        // case.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalletro.action.connect.disconnected");
        intentFilter.addAction("com.zalletro.action.connect.connected");
        intentFilter.addAction("com.zalletro.update.infochanged");
        intentFilter.addAction("com.zalletro.subscripotionstatus.changed");
        intentFilter.addAction("com.zalletro.subscription.renewed");
        intentFilter.addAction("com.zalletro.subscription.made_permanent");
        intentFilter.addAction("com.zalletro.memory_read.completed");
        intentFilter.addAction(SUBSCRIPTION_SIGNED_IN_BROADCAST);
        intentFilter.addAction(SUBSCRIPTION_SIGNED_OUT_BROADCAST);
        intentFilter.addAction(SUBSCRIPTION_REFRESH_SPECIAL_ACTIONS_BROADCAST);
        intentFilter.addAction(SUBSCRIPTION_REFRESH_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Static, so code that has not bound to the service can ask for a subscription refresh. The
     * receiver then queues refreshSubscriptionList.
     */
    public static void sendRefreshBroadcast(Context context) {
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
        Intent svcData = new Intent();
        svcData.setAction(SUBSCRIPTION_REFRESH_BROADCAST);
        localBroadcaster.sendBroadcast(svcData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Unregistering before closing the queue means no broadcast can enqueue into a closed
        // queue.
        localBroadcaster.unregisterReceiver(broadcastReceiver);
        taskQueue.close();
        Log.d(LOG_NAME, "Detached from broadcasts");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void checkLicenceAsync() {
        // Queued like other state-machine events, so it runs after any work already waiting.
        taskQueue.enqueue(this.subscriptionManager::onStartTrialRequested);
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * This and the is… getters below read the state machine on the caller's thread, not through
     * taskQueue.
     */
    public Subscription getSubscription() {
        return subscriptionManager.getSubscription();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public LinkedList<TraceEntry> getRequestQueue() {
        return requestQueue;
    }

    public boolean isLicenceValid() {
        return subscriptionManager.isBusy();
    }

    public boolean isCheckingLicence() {
        return subscriptionManager.isSubscriptionChecked();
    }

    public boolean isTrialOffered() {
        return subscriptionManager.isPromptStartTrial();
    }

    public boolean isRenewalNeeded() {
        return subscriptionManager.isPromptToPurchase();
    }

    public boolean isPromptShowing() {
        return subscriptionManager.isPromptToAssign();
    }

    public void submitChoice(int choice, String value) {
        // choice and value go unchanged to requestAssign when the task runs.
        taskQueue.enqueue(() -> subscriptionManager.requestAssign(choice, value));
    }

    final <T> T postJson(String subURL, Class<T> aClass) throws IOException {
        // A null value makes sendJson send no request body.
        return sendJson(subURL, aClass, "POST", null);
    }

    /**
     * Form-style encoding: "a b@c" becomes "a+b%40c". It returns null only if UTF-8 is
     * unsupported.
     */
    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Never happens
            Log.e(LOG_NAME, "Can't encode parameter. This shouldn't happen");
            return null;
        }
    }

    /**
     * Sends a local broadcast with the given action.
     * @param action
     */
    void broadcastAction(String action) {
        Intent intent = new Intent(action);
        // Only receivers registered with LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast with the given action and one string extra.
     * @param action
     * @param extraKey
     */
    void broadcastExtra(String action, String extraKey, String extraString) {
        Intent intent = new Intent(action);
        intent.putExtra(extraKey, extraString);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Performs a GET with redirects not followed, caches off and no timeouts set. The body is
     * mapped to aClass with a date pattern whose Z is a numeric zone offset such as +0100.
     * FileNotFoundException is rethrown as it is, so callers can treat not-found separately. Every
     * other failure is wrapped in an IOException that carries the URL. Gson yields null for an
     * empty body, which is why callers check the result for null.
     */
    private <T> T getJson(String subURL, Class<T> aClass) throws IOException {
        URL url = new URL(baseUrl + subURL);
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) ConnectionUtil.openConnection(url);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);

            // We send back no data
            try (InputStreamReader reader =
                         new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                final String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
                final Gson serializer = new GsonBuilder().setDateFormat(dateFormat).create();
                return serializer.fromJson(reader, aClass);
            } catch (FileNotFoundException e) {
                Log.e(LOG_NAME, String.format("GET %s failed: %s",
                        url.toString(), e.getMessage()));

                throw e;
            } catch (Exception e) {
                String text = String.format("GET %s failed: %s",
                        url.toString(), e.getMessage());
                Log.e(LOG_NAME, text);
                throw new IOException(text, e);
            }
        } finally {
            // The connection is closed on every path. A failure while closing is only logged, so
            // it cannot hide the result or the original exception.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(LOG_NAME, "HttpURLConnection.disconnect failed: " +
                            e.getMessage());
                }
            }
        }
    }

    private <T> T putJson(String subURL, Class<T> aClass, Object value) throws IOException {
        return sendJson(subURL, aClass, "PUT", value);
    }

    /**
     * Performs a request with 5000 ms connect and read timeouts. It writes value as JSON when it
     * is non-null, then reads and maps the reply. The leading slash keeps the path separate from
     * baseUrl, so "/users" gives baseUrl + "/users". Unlike getJson, every failure, including
     * FileNotFoundException, is wrapped in IOException.
     */
    private <T> T sendJson(String subURL, Class<T> aClass, String method, Object value) throws IOException {
        HttpURLConnection connection = null;
        URL url = new URL(baseUrl + subURL);
        if (!subURL.startsWith("/")) {
            throw new IllegalArgumentException("subURL must start with /");
        }
        Gson serializer;

        try {
            connection = (HttpURLConnection) ConnectionUtil.openConnection(url);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8");

            final String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
            serializer = new GsonBuilder().setDateFormat(dateFormat).create();

            // setDoOutput must be fixed before getOutputStream or getInputStream opens the
            // connection.
            if (value == null) {
                connection.setDoOutput(false);
            } else {
                connection.setDoOutput(true);

                try (OutputStreamWriter out = new OutputStreamWriter(
                        connection.getOutputStream(), StandardCharsets.UTF_8)) {
                    serializer.toJson(value, out);
                } catch (Exception e) {
                    String text = String.format("%s %s writing failed: %s",
                            method, url.toString(), e.getMessage());
                    Log.e(LOG_NAME, text);
                    throw new IOException(text, e);
                }
            }

            // Reading the input stream sends the request if nothing has been written, and it
            // throws for error statuses.
            try (InputStreamReader reader =
                         new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return serializer.fromJson(reader, aClass);
            } catch (Exception e) {
                String text = String.format("%s %s failed: %s",
                        method, url.toString(), e.getMessage());
                Log.e(LOG_NAME, text);
                throw new IOException(text, e);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(LOG_NAME, "HttpURLConnection.disconnect failed: " +
                            e.getMessage());
                }
            }
        }
    }

    /**
     * Sends a memory-read result back to the server by PUT under the user's special-request id.
     * The bytes are Base64-encoded with flags 0, which is Base64.DEFAULT and wraps lines. Device
     * details are added only while a BLEService instance exists. A success result sets the
     * request's local status to 1. A rejection or IOException is only logged, and the local status
     * stays as it was.
     */
    void postSpecialRequestResponse(UUID requestId, byte [] responseBytes) {
        Response responseAlert = new Response();
        responseAlert.setRequestId(requestId);
        responseAlert.setResponseData(Base64.encodeToString(responseBytes, 0));

        BLEService bleService = BLEService.getInstance();
        if (bleService != null) {
            // These are optional parameters
            responseAlert.setResponseSerialNumber(bleService.getDeviceAddress());
            DeviceVersionInformation infoChanged = bleService.getVersionInformation();
            if (infoChanged != null) {
                // For example, a revision of 3 gives the hardware name followed by " R3". Minimum
                // firmware 2 and 7 give "2.7".
                responseAlert.setResponseHardwareVersion(infoChanged.getHardwareName() + " R" + infoChanged.hardwareRevision);
                responseAlert.setResponseFirmwareVersion(String.format(Locale.ENGLISH,
                        "%d.%d", infoChanged.firmwareMinimumMajor, infoChanged.firmwareMinimumMinor));
            }
        }

        String url = String.format("/specialrequests/%s/%s/response",
                buildSpecialRequestId(), requestId.toString());
        try {
            ApiResult result = putJson(url,
                    ApiResult.class, responseAlert);
            if (result.isSuccess()) {
                LocalDatabase.updateSpecialRequestStatus(requestId, 1);
            } else {
                Log.w(LOG_NAME, "Server didn't accept " + url);
            }
        } catch (IOException e) {
            // Never mind
            Log.w(LOG_NAME, "Error posting reply to " + url);
        }
    }
    /**
     * True if the subscription is paid and the trip licence is valid with the full number of trips left.
     * @param status
     * @return
     */
    private boolean isTripLicenceValid(Subscription subscription, BikeSensorProtocol.TripStatus status) {
        // Needs the remaining trips to equal TRIP_LICENCE_SIZE exactly. With 14 trips left this is
        // false, and the caller shows the trip count instead.
        return subscription != null && status != null
                && subscription.isPaid()
                && status.hasValidTripLicence
                && status.remainingTrips == SubscriptionService.TRIP_LICENCE_SIZE;
    }

    /**
     * status must be non-null, because it is read at once. A permanent licence wins first. A paid
     * subscription with a full trip licence gives the all-fine text. Otherwise the text is the
     * trip count, or "not active", followed by a paid-until date from the subscription. When there
     * is no subscription, a free-use date from the trial info follows instead, worded by whether
     * that date is still ahead of now. For example, 3 trips left with a paid subscription gives
     * the 3-trips text followed by the paid-until text.
     */
    public String getLicenceStatusText(BikeSensorProtocol.TripStatus status) {
        Context context = PowerMeterApp.getAppContext();

        if (status.hasPermanentLicence) {
            return context.getString(R.string.unlocked);
        } else {
            Subscription subscription = getSubscription();

            if (isTripLicenceValid(subscription, status)) {
                return getString(R.string.everything_is_fine, SubscriptionService.TRIP_LICENCE_SIZE);
            }

            StringBuilder sb = new StringBuilder();
            if (status.hasValidTripLicence) {
                Resources resources = context.getResources();
                sb.append(resources.getQuantityString(R.plurals.n_trips_left,
                        status.remainingTrips, status.remainingTrips));
            } else {
                sb.append(context.getString(R.string.subscription_not_active));
            }

            // Uses the user's date format setting for all dates in the text.
            DateFormat dateFormat =
                    android.text.format.DateFormat.getDateFormat(PowerMeterApp.getAppContext());

            Date paidDate;
            if (subscription != null) {
                paidDate = subscription.getPaidUntil();
                if (paidDate != null) {
                    sb.append(context.getString(R.string.paid_until_string, dateFormat.format(paidDate)));
                }
            } else {
                PowerMeter powermeter = getTrialInfo();
                Date freeDataUntilDate =
                        (powermeter != null) ? powermeter.getFreeDataUntil() : null;
                if (freeDataUntilDate != null) {
                    String dateString = dateFormat.format(freeDataUntilDate);
                    if (freeDataUntilDate.after(new Date())) {
                        sb.append(context.getString(R.string.free_use_until, dateString));
                    } else {
                        sb.append(context.getString(R.string.free_use_expired, dateString));
                    }
                }
            }

            return sb.toString();
        }
    }

    /**
     * Trips held by the connected power meter; 0 while none is connected or its status is unknown.
     */
    public int getSubscriptionCount() {
        BikeSensorProtocol.TripStatus status = BLEService.getConnectionStatus();
        return status != null ? status.remainingTrips : 0;
    }

    public PowerMeter getTrialInfo() {
        // Returns the power meter that the state machine holds as its licence. The result is
        // null-checked above before use.
        return this.subscriptionManager.getLicense();
    }

    /**
     * Static counterpart of sendRefreshBroadcast. Its broadcast queues onSpecialActionsRefresh.
     */
    public static void sendSpecialActionsRefresh(Context context) {
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
        Intent svcData = new Intent();
        svcData.setAction(SUBSCRIPTION_REFRESH_SPECIAL_ACTIONS_BROADCAST);
        localBroadcaster.sendBroadcast(svcData);
    }

    /**
     * These action strings must stay equal to the cases in SubscriptionReceiver, and onCreate adds
     * them to the filter.
     */
    public static final String SUBSCRIPTION_SIGNED_IN_BROADCAST = "com.zalletro.signed_in";
    public static final String SUBSCRIPTION_SIGNED_OUT_BROADCAST = "com.zalletro.signed_out";
    public static final String SUBSCRIPTION_REFRESH_SPECIAL_ACTIONS_BROADCAST = "com.zalletro.subscription.special_actions.refresh";
    public static final String SUBSCRIPTION_REFRESH_BROADCAST = "com.zalletro.subscription.refresh";
    /**
     * The remaining-trip count that isTripLicenceValid accepts as full. It is also the number
     * passed to the all-fine status text.
     */
    public static final int TRIP_LICENCE_SIZE  =  15;
}
