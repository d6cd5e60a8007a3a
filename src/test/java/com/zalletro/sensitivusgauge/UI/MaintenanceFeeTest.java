/*
 * Follows the maintenance fee screen for a meter known locally but with no subscription. It starts
 * with a sign-in prompt. After sign-in, with none stored and the licence server refusing the
 * refresh, it offers a shop link for the meter's hardware. A subscription then put into the local
 * database shows as one row after a refresh. Assigning it ends in a server error snackbar and
 * leaves the meter without an active subscription. The stored meter is matched to the connected
 * one by address, AppRun.ADDRESS.
 */
package com.zalletro.sensitivusgauge.UI;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.license.model.PowerMeter;
import com.zalletro.sensitivusgauge.license.model.Subscription;
import com.zalletro.sensitivusgauge.license.model.SubscriptionStatus;
import com.zalletro.sensitivusgauge.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Date;

/** The maintenance fee screen: sign-in link, shop link, the stored subscriptions, a refused assignment. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceFeeTest {
    @Test
    public void signsInShowsTheShopListsAndAssignsASubscription() {
        // The meter as an earlier licence sync stored it: no trial left, no subscription.
        PowerMeter meter = new PowerMeter();
        // Saved before the connect, so that the screen finds this record for the meter's address.
        meter.setPowermeterId(3);
        meter.setAddress(AppRun.ADDRESS);
        LocalDatabase.savePowermeter(meter);
        AppRun run = AppRun.connected();
        run.tapDrawer(7);
        MaintenanceFeeActivity fee = run.open(MaintenanceFeeActivity.class);
        assertEquals(AppRun.string(R.string.sign_in_to_view_subscription), AppRun.text(fee, R.id.empty_list_text));
        // The empty-list link first serves as the sign-in prompt and later as the shop link.
        fee.findViewById(R.id.empty_list_link).performClick();
        run.signInFromThePrompt(fee);

        // None stored, and the licence server refuses the refresh: the shop for this meter's hardware.
        run.waitFor(() -> AppRun.string(R.string.go_to_shop_underlined).equals(AppRun.text(fee, R.id.empty_list_link)));
        assertEquals(fee.getString(R.string.no_subscription_purchase, "rider@example.com"), AppRun.text(fee, R.id.empty_list_text));
        fee.findViewById(R.id.empty_list_link).performClick();
        Intent shop = Shadows.shadowOf(fee).getNextStartedActivity();
        // The shop link opens the register page taken from the string resources.
        assertEquals(AppRun.string(R.string.zwatt_register_url_7x), shop.getDataString());

        Subscription bought = new Subscription();
        bought.setSubscriptionId(42);
        bought.setUserId(7);
        bought.setSubscriptionStatus(SubscriptionStatus.Active);
        bought.setSubscriptionCategory((byte) 0);
        // 86400000 ms is one day, so both dates lie one year ahead.
        bought.setPaidUntil(new Date(System.currentTimeMillis() + 86400000L * 365));
        bought.setDataDeliveryUntil(new Date(System.currentTimeMillis() + 86400000L * 365));
        LocalDatabase.syncSubscriptions(new Subscription[] {bought});
        // The refresh icon reloads the list, which now holds the subscription just stored.
        fee.findViewById(R.id.refreshIcon).performClick();
        Host.run(1000);
        RecyclerView list = fee.findViewById(R.id.recycler);
        // measure and layout make the RecyclerView create its child rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getChildCount());

        // Waiting for earlier snackbars to go keeps the check below on the snackbar that the
        // assignment itself shows.
        run.waitFor(() -> AppRun.snackbars(fee).isEmpty());
        list.getChildAt(0).findViewById(R.id.assignButton).performClick();
        assertEquals(AppRun.string(R.string.assign_current_subscription), AppRun.dialogText());
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        run.waitFor(() -> AppRun.snackbars(fee).contains(AppRun.string(R.string.server_com_fail)));
        // The refused assignment stores no active subscription for the meter.
        assertEquals(null, LocalDatabase.getActiveSubscription(AppRun.ADDRESS));
    }
}
