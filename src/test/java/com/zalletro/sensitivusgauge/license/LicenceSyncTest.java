/*
 * Checks the licence sync that runs on connect, against a licence server that refuses the request.
 * The test waits for the server-failure snackbar. It then reads the subscription service's trace
 * and checks the exact order of its steps. It also checks that no renewal prompt or dialog was
 * left open and that the drawer shows an inactive subscription.
 */
package com.zalletro.sensitivusgauge.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.data.TraceEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The licence sync of a client-code-5 meter at connect, against the refusing licence server. */
@RunWith(RobolectricTestRunner.class)
public class LicenceSyncTest {
    @Test
    public void aRefusedSyncEndsInTheServerMessage() {
        AppRun run = AppRun.connected();
        // The snackbar marks the end of the failed sync, so the trace is read only after it
        // appears.
        run.waitFor(() -> AppRun.snackbars(run.dashboard).contains(AppRun.string(R.string.server_com_fail)));

        SubscriptionService service = PowerMeterApp.getSubscriptionService();
        List<String> states = new ArrayList<>();
        for (TraceEntry entry : service.getRequestQueue()) {
            states.add(entry.what);
        }
        // The full list is compared, so any extra, missing or reordered step fails the test.
        assertEquals(List.of("powermeterGetInfo", "powermeterGetSubscriptionStatus", "serverGetPowermeter",
                "serverRefreshSubscriptions", "nothingPending"), states);
        // No meter command starting with "35" may have been sent while the server refused.
        assertFalse(run.meter.commands.stream().anyMatch(c -> c.startsWith("35")));
        assertFalse(service.isPromptShowing() || service.isRenewalNeeded() || service.isTrialOffered());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // The drawer's status line follows the meter's trip status.
        run.resume();
        ListView drawer = run.dashboard.findViewById(R.id.left_drawer);
        TextView status = drawer.findViewById(R.id.subscriptionStatus);
        assertEquals(AppRun.string(R.string.subscription_not_active), status.getText().toString());
    }
}
