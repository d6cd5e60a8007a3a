/*
 * Checks sign-in from drawer item 5 and sign-out from the settings account item. Broadcasts are
 * recorded from the start, so both the signed-in and the signed-out events can be checked. A
 * successful login stores the profile, returns RESULT_OK, shows a snackbar and hides the sign-in
 * item. A second login reuses the stored session. Signing out clears the profile and turns raw
 * logging off. The second test puts an unreadable id token in storage and expects a fresh sign-in
 * screen. If the activity is already destroyed, the bad session is still cleared but nothing new
 * is started.
 */
package com.zalletro.sensitivusgauge.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.AppRun;
import com.zalletro.sensitivusgauge.Broadcasts;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in from the dashboard's drawer item 5, sign out in the settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void signsInAndOut() {
        AppRun run = AppRun.fresh();
        // The listener is registered before any action, so the broadcasts that sign-in and
        // sign-out send cannot be missed.
        Broadcasts broadcasts = Broadcasts.of("com.zalletro.signed_in", "com.zalletro.signed_out");
        run.tapDrawer(5);
        // The drawer item first asks for confirmation; the login screen opens only after the
        // positive button.
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = run.open(LoginActivity.class);
        AppRun.signInAs(login, "rider@example.com");
        run.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(login).getResultCode());
        run.back(login);

        assertTrue(AuthPreferences.isLoggedIn(run.dashboard));
        assertEquals("rider@example.com", AuthPreferences.getEmail(run.dashboard));
        // The user name is the part of the address before the "@", and the user id is the address
        // with an "email|" prefix.
        assertEquals("rider", AuthPreferences.getUserName(run.dashboard));
        assertEquals("email|rider@example.com", AuthPreferences.getUserId(run.dashboard));
        assertTrue(broadcasts.last("com.zalletro.signed_in") != null);
        assertTrue(AppRun.snackbars(run.dashboard).contains(AppRun.string(R.string.sign_in_success)));
        // Once signed in, the drawer no longer offers item 5.
        assertFalse(run.drawerShows(5));

        // A later sign-in reuses the stored session: the profile comes from its id token.
        LoginActivity again = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This login has no user input, so finishing with RESULT_OK shows that it completed from
        // the stored session alone.
        run.waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(again).getResultCode());

        // Raw logging is switched on here to show that sign-out turns it off, since recording
        // needs an account.
        AppRun.prefs().edit().putBoolean("raw_logging", true).commit();
        run.tapDrawer(4);
        SettingsActivity settings = AppRun.next(run.dashboard, SettingsActivity.class);
        AppRun.tapPreference(settings, "pref_account");
        AppRun.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AuthPreferences.isLoggedIn(RuntimeEnvironment.getApplication()));
        assertNull(AuthPreferences.getEmail(RuntimeEnvironment.getApplication()));
        assertTrue(broadcasts.last("com.zalletro.signed_out") != null);
        assertFalse(AppRun.prefs().getBoolean("raw_logging", true));
        // With no account, the account item's title goes back to the sign-in text.
        assertEquals(AppRun.string(R.string.sign_in), AppRun.preference(settings, "pref_account").getTitle().toString());
    }

    @Test
    public void anUnreadableSessionAsksToSignInAgain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AUTH0_SHARED_PREFERENCES", 0).edit()
                .putString("AUTH0_ID_TOKEN", "not a token").commit();
        // The token is not a parseable id token, so the stored session cannot produce a profile.
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Loading the session finishes on the main looper, so the results can only be checked
        // after the looper is idled.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(SessionStore.loadCredentials(login).e());
        assertFalse(AuthPreferences.isLoggedIn(login));
        assertEquals(com.auth0.android.lock.SignInScreen.class.getName(),
                org.robolectric.Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The user leaves before the answer comes: the session is still cleared, and nothing restarts.
        RuntimeEnvironment.getApplication().getSharedPreferences("AUTH0_SHARED_PREFERENCES", 0).edit()
                .putString("AUTH0_ID_TOKEN", "not a token").commit();
        // The activity is only created and then destroyed before the looper runs, so the session
        // answer arrives after the user has left.
        org.robolectric.android.controller.ActivityController<LoginActivity> left =
                org.robolectric.Robolectric.buildActivity(LoginActivity.class).create();
        left.destroy();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(SessionStore.loadCredentials(login).e());
        // A destroyed activity must not open the sign-in screen, even though the session is
        // cleared.
        assertNull(org.robolectric.Shadows.shadowOf(left.get()).getNextStartedActivity());
    }
}
