/*
 * Shows the user's active subscriptions from LocalDatabase in a RecyclerView and lets a tap assign
 * one to the device whose address is saved under "BluetoothDeviceAddress". onCreate fills the
 * broadcast filter, builds the list, and then shows a sign-in prompt or loads the stored
 * subscriptions. When nothing is stored, it asks SubscriptionService to refresh and switches to
 * the loading state. The receiver registered in onResume, and the click and confirm listeners, are
 * helper classes that take this activity. They reach its package-private fields and methods such
 * as refreshList, updateLoadingState and assignSubscription. The adapter is filtered by the
 * subscription category from the saved device's stored version information, or by 0 when none is
 * stored.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SnackbarHelper;
import com.zalletro.sensitivusgauge.UI.adapters.MaintenanceFeeAdapter;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.license.SubscriptionService;
import com.zalletro.sensitivusgauge.license.model.PowerMeter;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.license.model.SubscriptionStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MaintenanceFeeActivity extends AppCompatActivity
{
    /**
     * This request code is matched in onActivityResult. An OK result with it reloads the list.
     */
    private static final int REQUEST_LOGIN = 1;

    /**
     * This list is shared with the adapter created in setupList. It is cleared or appended to in
     * place, never replaced.
     */
    final List<Subscription> subscriptions = new LinkedList<Subscription>();

    private final IntentFilter filter = new IntentFilter();
    private final BroadcastReceiver updateReceiver = new MaintenanceFeeReceiver(this);
    private final OnClickListener shopClickListener = new ShopClickListener(this);

    RecyclerView recyclerView;
    MaintenanceFeeAdapter adapter;
    /**
     * It is rewritten each time the no-subscription message is shown. It is null when no version
     * information is stored for the saved device.
     */
    String registrationUrl;
    View refreshIcon;
    ProgressBar loadingIndicator;

    /**
     * Returns the stored version information for the saved device address. It returns null when no
     * address has been saved or nothing is stored for it.
     */
    private DeviceVersionInformation getDeviceInfo()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceAddress = sharedPreferences.getString("BluetoothDeviceAddress", null);
        if (deviceAddress != null)
        {
            return LocalDatabase.loadDeviceVersion(deviceAddress);
        }
        return null;
    }

    /**
     * Keeps only subscriptions whose status is Active. The list is sized for all stored results,
     * so it may have spare capacity.
     */
    private List<Subscription> loadSubscriptions()
    {
        Subscription[] results = LocalDatabase.getSubscriptions();

        List<Subscription> list = new ArrayList<Subscription>(results.length);

        for (Subscription subscription : results)
        {
            SubscriptionStatus status = subscription.getSubscriptionStatus();
            switch (status)
            {
                case Active:
                    list.add(subscription);
                    break;

                default:
                    break;
            }
        }

        return list;
    }

    /**
     * Returns whole days left in the free-data period. TimeUnit conversion truncates toward zero,
     * so 36 hours left gives 1 and 20 hours gives 0. An end date in the past gives zero or a
     * negative number, and the caller's "> 0" check treats both as no trial.
     */
    private long getTrialDaysLeft()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceAddress = sharedPreferences.getString("BluetoothDeviceAddress", null);
        if (deviceAddress == null)
        {
            return 0;
        }
        PowerMeter powerMeter = LocalDatabase.findPowermeter(deviceAddress);
        if (powerMeter == null)
        {
            return 0;
        }

        Date now = new Date();
        Date trialEnds = powerMeter.getFreeDataUntil();
        if (trialEnds != null)
        {
            long daysLeft = trialEnds.getTime() - now.getTime();
            return TimeUnit.DAYS.convert(daysLeft, TimeUnit.MILLISECONDS);
        }
        else
        {
            return 0;
        }
    }

    /**
     * This is the opposite of showLoading: the refresh icon is visible, the spinner is hidden and
     * the list accepts input.
     */
    private void showContent()
    {
        refreshIcon.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.GONE);
        recyclerView.setEnabled(true);
    }

    private void hideEmptyViews()
    {
        TextView messageTextView = (TextView) findViewById(R.id.empty_list_text);
        if (messageTextView != null)
        {
            messageTextView.setVisibility(View.GONE);
        }
        TextView actionTextView = (TextView) findViewById(R.id.empty_list_link);
        if (actionTextView != null)
        {
            actionTextView.setVisibility(View.GONE);
        }
    }

    private void setupList()
    {
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new MaintenanceFeeAdapter(subscriptions, new MaintenanceFeeListener(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The state is chosen only by licence validity. A valid licence shows the spinner and disables
     * the list; otherwise the content state is restored.
     */
    final void updateLoadingState()
    {
        if (isSignedIn())
        {
            showLoading();
        }
        else
        {
            showContent();
        }
    }

    private boolean isSignedIn()
    {
        SubscriptionService subscriptionService = PowerMeterApp.getSubscriptionService();
        return subscriptionService != null && subscriptionService.isLicenceValid();
    }

    /**
     * Rebuilds the list from the database. When nothing is active, signed-in users see
     * "refreshing" and others see the purchase or trial message. The adapter filter is always
     * reapplied before redrawing.
     */
    final void refreshList()
    {
        subscriptions.clear();

        List<Subscription> results = loadSubscriptions();
        if (results.isEmpty())
        {
            if (isSignedIn())
            {
                showEmptyText(R.string.refreshing);
            }
            else
            {
                showNoSubscriptionMessage();
            }
        }
        else
        {
            hideEmptyViews();

            subscriptions.addAll(results);
        }
        if (adapter != null)
        {
            DeviceVersionInformation deviceInfo = getDeviceInfo();
            // The category is 0 when no version information is stored for the saved device.
            byte subscriptionCategory = 0;
            if (deviceInfo != null)
            {
                subscriptionCategory = deviceInfo.subscriptionCategory;
            }
            adapter.setFilter(subscriptionCategory);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the refresh icon and disables the list while a refresh is shown as running.
     */
    private void showLoading()
    {
        refreshIcon.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        recyclerView.setEnabled(false);
    }

    /**
     * Picks the trial wording when at least one whole day remains, and the purchase wording
     * otherwise. The email falls back to the user name when no email is stored.
     */
    private void showNoSubscriptionMessage()
    {
        long trialDaysLeft = getTrialDaysLeft();
        registrationUrl = getRegisterUrl();
        String email = AuthPreferences.getEmail(this);
        if (email == null)
        {
            email = AuthPreferences.getUserName(this);
        }

        if (trialDaysLeft > 0)
        {
            String messageStr = getResources().getString(R.string.no_subscription_in_trial, email, trialDaysLeft);
            showMessageText(messageStr, R.string.go_to_shop_underlined, shopClickListener);
        }
        else
        {
            String messageStr = getResources().getString(R.string.no_subscription_purchase, email);
            showMessageText(messageStr, R.string.go_to_shop_underlined, shopClickListener);
        }
    }

    /**
     * The message and the link both get a LoginClickListener for this activity.
     */
    private void showSignInMessage()
    {
        showMessageRes(R.string.sign_in_to_view_subscription, R.string.sign_in_underlined, new LoginClickListener(this));
    }

    /**
     * Appends to subscriptions without clearing them first. When nothing active is found and a
     * SubscriptionService exists, it shows "refreshing", starts a refresh and updates the loading
     * state. When no service exists, the list is left as it is.
     */
    private void loadSubscriptionsList()
    {
        List<Subscription> results = loadSubscriptions();
        if (results != null)
        {
            subscriptions.addAll(results);
        }

        if (subscriptions.size() != 0)
        {
            // List is shown, include subscription parameters of current device in filter
            if (adapter != null)
            {
                DeviceVersionInformation deviceInfo = getDeviceInfo();
                byte subscriptionCategory = 0;
                if (deviceInfo != null)
                {
                    subscriptionCategory = deviceInfo.subscriptionCategory;
                }
                adapter.setFilter(subscriptionCategory);
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            SubscriptionService subscriptionService = PowerMeterApp.getSubscriptionService();
            if (subscriptionService != null)
            {
                showEmptyText(R.string.refreshing);
                subscriptionService.refreshSubscriptions();
                updateLoadingState();
            }
        }
    }

    /**
     * Chooses the registration link by hardware type. Types 61–62 share one link. Types 71–73 use
     * a separate link when the category byte is 0xFE. Any other type gets the default link, and
     * missing device info gives null.
     */
    String getRegisterUrl()
    {
        DeviceVersionInformation deviceInfo = getDeviceInfo();
        if (deviceInfo == null)
        {
            return null;
        }

        switch (deviceInfo.hardwareType)
        {
            case 61:
            case 62:
                return getString(R.string.zwatt_register_url_6x);

            case 71:
            case 72:
            case 73:
                if (deviceInfo.subscriptionCategory == (byte) 0xFE)
                {
                    return getString(R.string.zwatt_register_url_7xftp);
                }
                else
                {
                    return getString(R.string.zwatt_register_url_7x);
                }
        }
        return getString(R.string.zwatt_register_url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login request is handled here, and only a successful one hides the prompt and
        // loads subscriptions.
        if (requestCode == REQUEST_LOGIN)
        {
            if (resultCode == RESULT_OK)
            {
                hideEmptyViews();
                loadSubscriptionsList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The actions are added here, before the first onResume registers the receiver with this
        // filter.
        filter.addAction("com.zalletro.processing.started");
        filter.addAction("com.zalletro.processing.completed");
        filter.addAction("com.zalletro.subscription.made_permanent");
        setContentView(R.layout.activity_maintenance_fee);

        // Toolbar will now take on default Action Bar characteristics
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        refreshIcon = findViewById(R.id.refreshIcon);
        refreshIcon.setOnClickListener(new MaintenanceFeeClickListener(this));
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        setupList();
        // A signed-out user sees only the sign-in prompt, and the list stays empty.
        if (!AuthPreferences.isLoggedIn(this))
        {
            showSignInMessage();
        }
        else
        {
            loadSubscriptionsList();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    /**
     * Checks run in order: a saved device address, the subscription not already bound to a device,
     * Active status, no active subscription on this device, and a matching category. A
     * subscription with a null category fits any device. Missing live version information always
     * fails the last check. Only when every check passes is a confirmation dialog shown. Its
     * listener receives the subscription and address.
     */
    void assignSubscription(final Subscription subscription)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceAddress = sharedPreferences.getString("BluetoothDeviceAddress", null);

        // May be null
        BLEService bleService = BLEService.getInstance();
        DeviceVersionInformation versionInfo = bleService.getVersionInformation();

        if (deviceAddress == null)
        {
            showSnackbar(R.string.first_connect);
            return;
        }

        // Nothing is shown to the user in this case; the tap simply does nothing.
        if (subscription.getPowermeterAddress() != null)
        {
            // Do not even allow attempting to assign a subscription to other device
            return;
        }

        // Attempt to associate the subscription to currently selected device

        Subscription existingSubscription = LocalDatabase.getActiveSubscription(deviceAddress);

        if (subscription.getSubscriptionStatus() != SubscriptionStatus.Active)
        {
            showSnackbar(R.string.only_assing_active_subscriptions);
        }
        else
        if (existingSubscription != null)
        {
            // Already assigned
            showSnackbar(R.string.already_have_subscription);
        }
        else
        if (versionInfo == null || subscription.getSubscriptionCategory() != null &&
                subscription.getSubscriptionCategory() != versionInfo.subscriptionCategory)
        {
            showSnackbar(R.string.cant_assign_sub_type);
        }
        else
        {
            // The assignment itself happens only if the user presses the positive button.
            // Dismissing the dialog changes nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setMessage(R.string.assign_current_subscription);
            builder.setPositiveButton(R.string.use_subscription, new MaintenanceFeeConfirmListener(this, subscription, deviceAddress));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows plain text with no action. Both click listeners are cleared so a listener from an
     * earlier message cannot fire.
     */
    private void showEmptyText(int string)
    {
        TextView messageTextView = (TextView) findViewById(R.id.empty_list_text);
        if (messageTextView != null)
        {
            messageTextView.setText(string);
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setOnClickListener(null);
        }
        TextView actionTextView = (TextView) findViewById(R.id.empty_list_link);
        if (actionTextView != null)
        {
            actionTextView.setVisibility(View.GONE);
            actionTextView.setOnClickListener(null);
        }
    }

    private void showMessageRes(int messageId, int actionId, OnClickListener clickListener)
    {
        String message = getString(messageId);
        showMessageText(message, actionId, clickListener);
    }

    /**
     * The message and the link share one listener, so tapping either one triggers the same action.
     */
    private void showMessageText(String message, int actionId, OnClickListener clickListener)
    {
        TextView messageTextView = (TextView) findViewById(R.id.empty_list_text);
        if (messageTextView != null)
        {
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setOnClickListener(clickListener);
        }
        TextView signinLinkTextview = (TextView) findViewById(R.id.empty_list_link);
        if (signinLinkTextview != null)
        {
            signinLinkTextview.setText(actionId);
            signinLinkTextview.setVisibility(View.VISIBLE);
            signinLinkTextview.setOnClickListener(clickListener);
        }
    }

    /**
     * The snackbar is anchored to the mainLayout view.
     */
    void showSnackbar(int message)
    {
        SnackbarHelper.makeSnackbar(findViewById(R.id.mainLayout), message, Snackbar.LENGTH_LONG).show();
    }
}
