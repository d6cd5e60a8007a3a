/*
 * Sets up process-wide services when the app starts and exposes them through static fields and
 * getters. attachBaseContext configures ACRA crash reporting before onCreate runs. onCreate then
 * migrates preferences, prepares the download and upload directories, and records startup problems
 * as pending error text. It also creates the CouchDB uploader, binds the subscription service and
 * registers a local broadcast receiver. Login data for the license server and CouchDB is
 * registered with AuthProvider against each server's URL, but only when no system property
 * overrides that address. Static helpers such as vibrate, reportException and enableBackdoor rely
 * on appContext, which onCreate sets.
 */
package com.zalletro.sensitivusgauge;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.security.ProviderInstaller;
import com.zalletro.sensitivusgauge.auth.AuthProvider;
import com.zalletro.sensitivusgauge.json.UploadDir;
import com.zalletro.sensitivusgauge.license.SubscriptionService;
import com.zalletro.sensitivusgauge.util.FileUtil;
import com.zalletro.sensitivusgauge.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

public class PowerMeterApp extends Application {

    /**
     * Startup problem messages joined by spaces, or null when none are waiting. Written by
     * appendPendingError and read and cleared by takePendingErrors, both under the instance lock.
     */
    private String pendingErrors;
    /**
     * Built from the main looper when the class loads, so anything posted through getMainHandler
     * runs on the UI thread, whatever thread the caller is on.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Package-private so other classes here can assign it; getSubscriptionService returns it as
     * is, and it stays null until it is set.
     */
    static SubscriptionService subscriptionService;

    /**
     * License-server login bytes; registerLicenseCredentials turns them into a string with
     * StringUtil.bytesToXorString.
     */
    private static final byte[] licenseUserBytes = new byte[] {
            20, 94, 73, 6, -70, -39, 39, -37, 97, -99, 27, -97, -96, -49, 19, -72,
            -36, 19, -58, 102, 125, -57, 93, 122, -117, 2, -117, -77, -96, -10, -48, 21,
            -42, 91, -105, -120
    };
    private static final byte[] licensePasswordBytes = new byte[] {
            -74, -112, 7, -24, 48, -86, -7, 116, 66, 42, -88, -57, 113, 78, -93, -70,
            111, 86, -75, -37, 69, 29, -64, 116, 123, 105, 57, -42, -82, -20, 82, -112,
            -105, -71
    };
    private static final byte[] reservedBytes1 = new byte[] {
            46, 15, 61, -56, 0, -117, -125, -75, -67, 35, 108, 65, 1, -115, -75, -92,
            -58, 60, 58, 96, 22, 52, -46, 107, 3, -7, 3, 46, -118, -95, -5, 73, -120,
            -118, 24, -1
    };
    private static final byte[] reservedBytes2 = new byte[] {
            -113, -128, 114, 21, -62, 50, -21, -45, 29, 127, -57, 25, 1, -63, 72, 119, 22, -49,
            34, -96, 104, 105, 11, -102, 19, -104, -83, -45, -1, -14, 70, 98, -40, 112,
            -47, 80
    };
    /**
     * CouchDB base address bytes, used by setupCouchdb only when sensitivusgauge.upload_url is
     * unset; the uploader posts to this address with /upload appended.
     */
    private static final byte[] couchdbUrlBytes = new byte[] {
            5, -50, 68, 44, -30, 122, 65, 94, -63, -13, -6, 120, 60, 80, 45, -41,
            39, -56, 19, -87, -62, 62, -70, 75, 25, -127, -30, -93, 25, 77, -60, -56
    };
    private static final byte[] couchdbUserBytes = new byte[] {
            107, -5, -124, -113, -82, -43, 37, -9, 94, 35, -24, 88, 9, -108, -108, -96,
            -53, 1, -115, -68, -34, 47, -64, 16, -95, -4
    };
    private static final byte[] couchdbPasswordBytes = new byte[] {
            -52, 36, -96, 9, 116, -50, 100, -52, 101, -79, 53, 10, 63, -124, 127, -6,
            120, 47, 6, 95, -57, -120, -24, -13, 26, 108, -12, 61, 10, 1, -3, -90,
            50, 79, 75, -6, -75, 60, 38, 62, 63, 32
    };

    /**
     * ACRA report address bytes, with the login and password arrays below it; attachBaseContext
     * converts them only when sensitivusgauge.acra_url is unset.
     */
    private static final byte[] acraFormUriBytes = new byte[] {
            38, -85, 2, -122, -74, -12, 123, 12, 67, -9, -14, 104, 58, 122, 121, 89,
            29, -68, -35, 53, -6, 78, 124, -57, 39, -37, 86, -19, -93, 31, 96, -90,
            3, 57, -45, 18, -95, -83, 115, 101, 72, 25, -67, -36, 57, -42, 19, -65,
            -39, 59, -63, 41, -33, 127, -29, 82, 52, -89, 79, 98, 79, 39, -25, 123,
            86, 95, -127, -123, -66, -33, 119, -31, 118, 77, 16, -125, -123, -121, -51,
            -101, -3, 96, 68, 33, -12, 67, 99, -22, 115, 92, 55, -28, 126
    };
    private static final byte[] acraLoginBytes = new byte[] {
            -73, -61, 60, -7, 105, 68, 34, -63, 53, -60, 15, -65, -7, 68, 15, -120,
            -115, -96, -64, 34, -59, 5, -72, -41, 19, -106
    };
    private static final byte[] acraPasswordBytes = new byte[] {
            -125, -30, 20, 119, -74, 55, 49, 67, 93, -19, -53, 102, -29, 111, 45, 5,
            89, -47, -116, -54, -45, -5, -44, 123, -96, 29, 67, -6, -126, 0,
            -4, -92, 66, 94, -3, -115, 75, -51, -25, -77, 113, 17
    };

    /**
     * Looked up on the first vibrate call and cached after that.
     */
    private static Vibrator vibrator;

    static boolean subscriptionServiceBound = false;
    /**
     * Starts false and is set only by enableBackdoor; nothing in this class clears it.
     */
    static boolean backdoorEnabled = false;

    /**
     * Set by setupCouchdb, so it is null until onCreate reaches that call.
     */
    static com.zalletro.sensitivusgauge.json.CouchDbUploader uploader;
    static Context appContext;

    /**
     * Receives this application so its callbacks can reach it; bindSubscriptionService passes it
     * to bindService.
     */
    private ServiceConnection subscriptionConnection = new LicenseServiceConnection(this);

    /**
     * Pairs the converted login and secret with SubscriptionService's base URL in AuthProvider. If
     * the base URL is malformed, the error is logged (with a fallback text when getMessage is
     * null) and nothing is registered. The caller still binds the service afterwards.
     */
    private void registerLicenseCredentials(byte[] user, byte[] password ) {
        final String baseUrl = SubscriptionService.getBaseUrl();
        final String login = StringUtil.bytesToXorString(user);
        final String secret = StringUtil.bytesToXorString(password);
        try {
            URL licenseURL = new URL(baseUrl);

            PasswordAuthentication pa = new PasswordAuthentication(
                    login, secret.toCharArray());
            AuthProvider.getInstance().addCredentials(licenseURL, pa);

        }
        catch(MalformedURLException e) {
            String error = e.getMessage();
            if(error==null) {
                error = "Unknown reason";
            }
            Log.e("App", "Can't register password for license server: " + error);
            e.printStackTrace();
        }
    }

    /**
     * Appending "A" and then "B" leaves "A B". The lock keeps concurrent appends and
     * takePendingErrors from losing messages.
     */
    private void appendPendingError(String errorMessage) {
        synchronized (this) {
            if(pendingErrors==null) {
                pendingErrors = errorMessage;
            }
            else {
                pendingErrors += " " + errorMessage;
            }
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static SubscriptionService getSubscriptionService() {
        return subscriptionService;
    }

    public static com.zalletro.sensitivusgauge.json.CouchDbUploader getUploader() {
        return uploader;
    }

    public static boolean isBackdoorEnabled() {
        return backdoorEnabled;
    }

    /**
     * Gets its single action in onCreate, just before connectionReceiver is registered with it.
     */
    IntentFilter connectedFilter = new IntentFilter();

    private final BroadcastReceiver connectionReceiver = new BluetoothAddressReceiver(this);

    /**
     * Vibrates for 50 ms. If the system service is unavailable, nothing happens and the lookup is
     * tried again on the next call.
     */
    public static void vibrate() {
        if (vibrator ==null) {
            vibrator =(Vibrator) getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if(vibrator!=null) {
            vibrator.vibrate(50);
        }
    }

    /**
     * Credentials are registered before bindService. BIND_AUTO_CREATE starts the service if it is
     * not already running.
     */
    private void bindSubscriptionService() {
        // With the setting sensitivusgauge.license_url the hidden credentials are not registered.
        if(BuildFlags.ENABLED && System.getProperty("sensitivusgauge.license_url") == null) {
            registerLicenseCredentials(licenseUserBytes, licensePasswordBytes);
        }
        Intent licenseIntent = new Intent(this, SubscriptionService.class);
        bindService(licenseIntent, subscriptionConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Removes both old ACRA keys if either one is present. Then, if the marker key is absent, it
     * clears pref_last_download_time and sets the marker so this clearing does not run again. It
     * runs first in onCreate, before later setup steps.
     */
    private void migratePreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final String oldPropNameAcra = "acra_report";
        final String oldPropNameAcraEnable = "acra.enable";
        {
            if(sharedPref.contains(oldPropNameAcra) || sharedPref.contains(oldPropNameAcraEnable)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(oldPropNameAcra);
                editor.remove(oldPropNameAcraEnable);
                editor.apply();
            }
        }
        final String migratedProp = "pref_post_1.80";
        {
            if(!sharedPref.contains(migratedProp)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("pref_last_download_time");
                editor.putBoolean(migratedProp, true);
                editor.apply();
            }
        }
    }

    /**
     * Runs before onCreate, so ACRA is initialised before onCreate's own work. Reports are posted
     * as JSON with a fixed field list that includes logcat. A configuration exception is thrown by
     * build before ACRA.init, so it is only logged and ACRA is not initialised.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        try {
            // The setting sensitivusgauge.acra_url replaces the report address; the hidden one,
            // and its login, are decoded only without it.
            final String urlSetting = System.getProperty("sensitivusgauge.acra_url");
            final String url = urlSetting != null ? urlSetting : StringUtil.bytesToXorString(acraFormUriBytes);

            ConfigurationBuilder confBuilder = new ConfigurationBuilder(this);
            if (urlSetting == null) {
                confBuilder.setFormUriBasicAuthLogin(StringUtil.bytesToXorString(acraLoginBytes))
                        .setFormUriBasicAuthPassword(StringUtil.bytesToXorString(acraPasswordBytes));
            }
            confBuilder.setFormUri(url)
                    .setReportType(HttpSender.Type.JSON)
                    .setHttpMethod(HttpSender.Method.POST)
                    .setCustomReportContent(ReportField.APP_VERSION_CODE,
                            ReportField.APP_VERSION_NAME,
                            ReportField.ANDROID_VERSION,
                            ReportField.PACKAGE_NAME,
                            ReportField.REPORT_ID,
                            ReportField.BUILD,
                            ReportField.STACK_TRACE,
                            ReportField.LOGCAT);
            ACRA.init(this, confBuilder.build());
        }
        catch(ACRAConfigurationException e) {
            Log.e("App", "Error configuring ACRA: " + e.getMessage());
        }
    }

    /**
     * When the property is set, no credentials are registered for that address. A malformed
     * address is only logged, and the uploader is still created from the same string, so base X
     * gives X/upload.
     */
    void setupCouchdb() {
        // The setting sensitivusgauge.upload_url replaces the CouchDB address; the hidden one, and
        // its credentials, are decoded and registered only without it.
        String couchdbUrlSetting = System.getProperty("sensitivusgauge.upload_url");
        String couchdbUrlStr = couchdbUrlSetting != null ? couchdbUrlSetting : StringUtil.bytesToXorString(couchdbUrlBytes);

        if (couchdbUrlSetting == null) try {
            String couchdbUser = StringUtil.bytesToXorString(couchdbUserBytes);
            String couchdbPassword = StringUtil.bytesToXorString(couchdbPasswordBytes);
            URL couchdbUrl = new URL(couchdbUrlStr);
            PasswordAuthentication pa = new PasswordAuthentication(
                    couchdbUser, couchdbPassword.toCharArray());
            AuthProvider.getInstance().addCredentials(couchdbUrl, pa);

        }
        catch(MalformedURLException e) {
            String error = e.getMessage();
            if(error==null) {
                error = "Unknown reason";
            }
            Log.e("App", "Can't register password for couchdb: " + error);
            e.printStackTrace();
        }

        uploader = new com.zalletro.sensitivusgauge.json.CouchDbUploader(couchdbUrlStr+"/upload");
    }

    /**
     * Returns the accumulated text and resets it to null in one locked step; a second call with no
     * new errors in between returns null.
     */
    public String takePendingErrors() {
        synchronized (this) {
            String result = pendingErrors;
            pendingErrors = null;
            return result;
        }
    }

    /**
     * Order matters here. appContext is set before reportException can be reached from the
     * provider install, and the ACRA sender process returns early, skipping all file, network and
     * service setup.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        migratePreferences();
        appContext = this;
        // Only on devices older than Lollipop, Play services updates the security provider;
        // failures are reported through ACRA and startup continues.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(getApplicationContext());
            }
            catch(com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                reportException(e);
            }
            catch(com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                reportException(e);
            }
        }
        // ACRA's sender runs in its own process, which also creates this Application; that process
        // stops here.
        if(ACRA.isACRASenderServiceProcess()) {
            return;
        }
        // An existing directory is passed to FileUtil.deleteRecursively. Otherwise, any plain file
        // with that name is removed and the directory is created, with a warning if mkdir fails.
        File f = new File(getFilesDir() + "/tempdownloads" );

        if(f.isDirectory()) {
            FileUtil.deleteRecursively(f);
        }
        else {
            if (f.exists()) {
                f.delete();
            }
            if (!f.mkdir()) {
                Log.w("App", "Can't create download dir");
            }
        }

        // Upload files shorter than 3 bytes are deleted as invalid; larger files and
        // subdirectories are kept.
        File uploadFile = new File(UploadDir.getUploadDir());
        if(uploadFile.exists() && uploadFile.isDirectory()) {
            File[] uploadFiles = uploadFile.listFiles();
            for(File child: uploadFiles) {
                if(child.isFile()) {
                    if(child.length()<3) {
                        if (!child.delete()) {
                            Log.w("App", "Delete failed for " + child.getName());
                        }
                        Log.w("App", "Deleted invalid upload file: " + child.getName());
                    }
                }
            }
        }

        // Both directories get a test write; an IOException becomes a pending error for
        // takePendingErrors instead of stopping startup.
        try {
            verifyWritable(getFilesDir() + "/tempdownloads");
            verifyWritable(com.zalletro.sensitivusgauge.json.UploadDir.getUploadDir());
        }
        catch(IOException e) {
            appendPendingError("File directory is not writable to this app");
        }

        // INTERNET is a normal permission, so this check fails only when the manifest does not
        // declare it.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            appendPendingError("This app is not allowed access to the internet");
        }
        // Only after the checks: the uploader is created, the license service is bound, non-JSON
        // upload files are removed, and the local database and network manager are initialised.
        setupCouchdb();
        bindSubscriptionService();
        UploadDir.deleteNonJsonFiles();
        LocalDatabase.initialize(getApplicationContext());
        NetworkManager.initialize(getApplicationContext());

        connectedFilter.addAction("com.zalletro.action.connect.connected");
        //Register the local broadcast receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, connectedFilter);

        SignedOutRegistrar.register(getApplicationContext());

    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Writes write_check.txt into the directory and then deletes it, adding a slash only when one
     * is missing: /data/x becomes /data/x/write_check.txt. If the file cannot be created,
     * FileNotFoundException is thrown; the result of the delete is ignored.
     */
    public void verifyWritable(String writeDir) throws FileNotFoundException, UnsupportedEncodingException {
        final String fileName = "write_check.txt";
        String fullPath;
        if(writeDir.endsWith("/")) {
            fullPath = writeDir + fileName;
        }
        else {
            fullPath = writeDir + "/" + fileName;
        }
        try (PrintWriter writer = new PrintWriter(fullPath, "UTF-8")) {
            writer.println("Test");
        }
        File workspaceFile = new File(fullPath);
        workspaceFile.delete();
    }

    /**
     * Shorthand for a non-silent report.
     */
    public static void reportException(Exception e) {
        reportException(e, false);
    }

    /**
     * Only logs when appContext is not yet set or the default preferences are null; otherwise
     * silent chooses handleSilentException over handleException.
     */
    public static void reportException(Exception e, boolean silent) {
        if(appContext==null) {
            Log.e("App", "mApplicationContext is null. Can't get shared preferences.");
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            if (prefs == null) {
                Log.e("App", "Shared preferences are null.");
            } else {
                if(silent) {
                    ACRA.getErrorReporter().handleSilentException(e);
                }
                else {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
    }

    /**
     * The flag is set before the broadcast, so receivers of com.zalletro.backdoor.enabled already
     * see isBackdoorEnabled return true. Needs appContext, which onCreate sets.
     */
    public static void enableBackdoor() {
        backdoorEnabled = true;
        Intent backdoorEnabledIntent = new Intent("com.zalletro.backdoor.enabled");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(backdoorEnabledIntent);
    }
}
