/*
 * Schedules the daily firmware download and the periodic upload of pending files, gated by
 * preferences and network state. The instance made by initialize posts downloadCheck and
 * uploadCheck to a Handler. Each check either starts work, reschedules itself, or stops until a
 * broadcast, a preference change or a reset calls it again. handleIntent reacts to the actions the
 * constructor's receiver is registered for, NetworkPrefsListener updates the package-visible
 * fields, and the started flags block a second start until the matching finished broadcast
 * arrives.
 */
package com.zalletro.sensitivusgauge;

import android.support.v4.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalletro.sensitivusgauge.license.SubscriptionService;

import java.util.Date;
import java.util.Locale;

public class NetworkManager {
  /**
   * 86,400,000 ms, one day between successful downloads.
   */
  private final static long DOWNLOAD_PERIOD = 1000 * 60 * 60 * 24;
  /**
   * 300,000 ms, five minutes between uploads.
   */
  private final static long UPLOAD_PERIOD = 1000 * 60 * 5;
  /**
   * 3,000 ms delay before the first checks after construction.
   */
  private final static long VALIDATE = 1000 * 3;

 /**
  * Null until initialize runs; getInstance returns it as is.
  */
 private static NetworkManager instance;

  private boolean downloadStarted = false;
  private long lastUploadTime;
  private boolean uploadStarted = false;
  boolean allowMobileNetwork;
  boolean downloadUpdates;
  long lastDownloadTime;
  /**
   * Bound to the Looper of the thread that runs the constructor, so initialize must run on a
   * thread with a Looper; every posted check then runs there.
   */
  final Handler handler = new Handler();
  final Runnable downloadCheck = new DownloadCheckTask(NetworkManager.this);
  final Runnable uploadCheck = new UploadCheckTask(NetworkManager.this);
  /**
   * Kept in a field because SharedPreferences holds change listeners only weakly; a listener with
   * no other reference could be collected.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener
      preferenceListener = new NetworkPrefsListener(this);

  /**
   * Loads the three preferences, then registers the receiver for the app's local broadcasts and,
   * separately through the context, for system connectivity changes. Both checks first run 3
   * seconds later.
   */
  private NetworkManager(Context context) {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(context);
    prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    allowMobileNetwork = prefs.getBoolean("pref_allow_mobile_network", true);
    downloadUpdates = prefs.getBoolean("pref_download_updates", true);
    lastDownloadTime = prefs.getLong("pref_last_download_time",  0);

    ConnectionStateReceiver receiver = new ConnectionStateReceiver(this);
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.zalletro.firmware.downloaded");
    filter.addAction("com.zalletro.upload.created");
    filter.addAction("com.zalletro.upload.completed");
    broadcaster.registerReceiver(receiver, filter);
    handler.postDelayed(downloadCheck, VALIDATE);
    handler.postDelayed(uploadCheck, VALIDATE);

    IntentFilter connectionFilter = new IntentFilter();
    connectionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    context.registerReceiver(receiver, connectionFilter);
  }

  private void startDownload() {
    Context context = PowerMeterApp.getAppContext();
    // Stays true until the "downloaded" broadcast clears it, so repeated checks start only one
    // download.
    if (!downloadStarted) {
      Intent intent =
          new Intent(context, FirmwareDatabase.class);
      SubscriptionService.sendSpecialActionsRefresh(context);
      intent.setAction("com.zalletro.firmware.download");
      context.startService(intent);
      SubscriptionService.sendRefreshBroadcast(context);
      downloadStarted = true;
      Log.d("NetworkManager", "Began download firmware");
    }
  }

  private void startUpload() {
    Log.d("NetworkManager", "Begin upload docs");
    // Set before the uploader runs; only the "upload.completed" action clears it.
    uploadStarted = true;
    sendLocalBroadcast("com.zalletro.upload.started");
    PowerMeterApp.getUploader().startUpload();
  }

  final void checkDownload() {
    if(downloadUpdates) {
      // Milliseconds left until a day has passed. A lastDownloadTime of 0 gives a large negative
      // value, so the download starts at once.
      long duration = lastDownloadTime + DOWNLOAD_PERIOD - currentTime();
      Log.d("NetworkManager", String.format(Locale.ENGLISH, "%d seconds remaining before download",
          duration / 1000));
      if (duration <= 0) {
        // The download runs on an unmetered network, or on any network when mobile use is allowed;
        // otherwise it is checked again after a minute, as it is when startService throws
        // IllegalStateException.
        if (allowMobileNetwork || !isMetered()) {
          try {
            startDownload();
          } catch (IllegalStateException ise) {
            Log.w("NetworkManager", "Coundn't start download: " + ise.getMessage());
            handler.postDelayed(downloadCheck, 60 * 1000);
          }
        } else {
          Log.d("NetworkManager", "Download postponed. This is a metered network.");
          handler.postDelayed(downloadCheck, 60 * 1000);
        }
      } else {
        // When time remains, the check waits exactly that long; for example, a download 20 hours
        // ago waits 4 hours.
        handler.postDelayed(downloadCheck, duration);
        Log.d("NetworkManager",
            String.format(Locale.ENGLISH, "Scheduled to check again in %d seconds",
                duration / 1000));
      }
    } else{
      Log.d("NetworkManager", "Download of updates are disabled");
    }
  }

  final void checkUpload() {
    // These early returns don't reschedule; the next check comes from a broadcast, a connectivity
    // change, a preference change or resetUploadTimer.
    if (uploadStarted) {
      Log.d("NetworkManager", "Upload already started");
      return;
    }
    if (com.zalletro.sensitivusgauge.json.UploadDir.countPending() == 0) {
      Log.d("NetworkManager", "Zero files pending");
      return;
    }
    if (!isConnected()) {
      Log.d("NetworkManager", "Not connected");
      return;
    }
    if (!allowMobileNetwork && isMetered()) {
      Log.d("NetworkManager", "Mobile network not allowed");
      return;
    }
    // Same calculation as for downloads, with a five-minute period; lastUploadTime starts at 0, so
    // the first upload is not delayed.
    long duration = lastUploadTime + UPLOAD_PERIOD - currentTime();
    Log.d("NetworkManager", String.format(Locale.ENGLISH, "%d seconds remaining before upload",
      duration / 1000));
    if (duration <= 0) {
      startUpload();
    } else {
      handler.postDelayed(uploadCheck, duration);
      Log.d("NetworkManager",
          String.format(Locale.ENGLISH, "Scheduled to check again in %d seconds",
              duration / 1000));
    }
  }

  private long currentTime() {
    return (new Date()).getTime();
  }

  private void recordDownloadTime() {
    lastDownloadTime = (new Date()).getTime();
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(PowerMeterApp.getAppContext());
    SharedPreferences.Editor editor = prefs.edit();
    // This write also fires NetworkPrefsListener, which reloads the same value and reruns both
    // checks.
    editor.putLong("pref_last_download_time", lastDownloadTime);
    editor.apply();
  }

  public static NetworkManager getInstance() {
    return instance;
  }

  public boolean isConnected() {
    Context app = PowerMeterApp.getAppContext();
    ConnectivityManager connectivityManager =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return false;
    }
    @SuppressWarnings("deprecation")
    NetworkInfo info =
        connectivityManager.getActiveNetworkInfo();
    return (info != null && info.isConnected());
  }

  public boolean isMetered() {
    Context app = PowerMeterApp.getAppContext();
    ConnectivityManager connectivityManager =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager counts as metered, so the stricter rule applies.
    return connectivityManager == null || connectivityManager.isActiveNetworkMetered();
  }

  /**
   * Cancels any pending check and zeroes the time, so the upload can start within this call if the
   * other conditions hold.
   */
  public void resetUploadTimer() {
    handler.removeCallbacks(uploadCheck);
    lastUploadTime = 0;
    checkUpload();
  }

  /**
   * Cancels any pending check and zeroes the time, so a download can start within this call when
   * updates are enabled and the network allows it.
   */
  public void resetDownloadTimer() {
    handler.removeCallbacks(downloadCheck);
    lastDownloadTime = 0;
    checkDownload();
  }

  void handleIntent(Intent intent) {
    String action = intent.getAction();
    if(action == null) {
      return;
    }

    switch(action) {
      // This constant is the "android.net.conn.CONNECTIVITY_CHANGE" action the context receiver
      // listens for. Every branch removes pending callbacks before rechecking, so only one check
      // of each kind stays queued.
      case ConnectivityManager.CONNECTIVITY_ACTION:
        Log.d("NetworkManager", "Changed connectivity");
        handler.removeCallbacks(downloadCheck);
        checkDownload();
        handler.removeCallbacks(uploadCheck);
        checkUpload();
        break;
      case "com.zalletro.firmware.downloaded":
        downloadStarted = false;
        // Only the presence of the success extra is tested. Success records the time and
        // reschedules for a day later; failure retries in five minutes.
        if (intent.hasExtra("com.zalletro.firmware.success")) {
          recordDownloadTime();
          handler.removeCallbacks(downloadCheck);
          checkDownload();
        } else {
          handler.postDelayed(downloadCheck, 5 * 60 * 1000);
        }
        break;
      case "com.zalletro.upload.created":
        handler.removeCallbacks(uploadCheck);
        checkUpload();
        break;
      case "com.zalletro.upload.completed":
        Log.d("NetworkManager", "Upload completed");
        // Recording the finish time makes the next upload wait five minutes.
        lastUploadTime = (new Date()).getTime();
        handler.removeCallbacks(uploadCheck);
        uploadStarted = false;
        sendLocalBroadcast("com.zalletro.upload.stopped");
        checkUpload();
        break;
    }
  }

  private void sendLocalBroadcast(String action) {
    Intent intent = new Intent(action);
    LocalBroadcastManager
        .getInstance(PowerMeterApp.getAppContext())
        .sendBroadcast(intent);
  }

  // Create the single instance of the NetworkManager.
  static void initialize(Context context) {
    instance = new NetworkManager(context);
  }
}
