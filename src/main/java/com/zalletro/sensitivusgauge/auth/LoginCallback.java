/*
 * Receives the outcome of the profile request started by LoginActivity.fetchProfile. On success it
 * saves the credentials and then the user, sets RESULT_OK, broadcasts com.zalletro.signed_in
 * locally and finishes the activity.
 */
package com.zalletro.sensitivusgauge.auth;

import android.app.Activity;
import android.content.Intent;

class LoginCallback implements b.a.a.c.b_2<b.a.a.e.c_2, b.a.a.b.b_2> {
    final LoginActivity activity;
    final b.a.a.e.a_2 authResult;

    LoginCallback(LoginActivity activity, b.a.a.e.a_2 authResult) {
        this.activity = activity;
        this.authResult = authResult;
    }

    @Override
    public void a(b.a.a.e.c_2 profile) {
        SessionStore.saveCredentials(activity, authResult);
        // If storing the user throws, the credentials just saved are cleared before the exception
        // is rethrown. No token set is left without its user data, and the next start shows
        // sign-in again.
        try {
            AuthPreferences.storeUser(activity, profile);
        } catch (Exception ex) {
            SessionStore.clearCredentials(activity);
            throw ex;
        }

        activity.setResult(Activity.RESULT_OK, new Intent());
        Intent notification = new Intent("com.zalletro.signed_in");
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(notification);

        activity.finish();
    }

    /**
     * Every failure is treated as an expired session. Authentication restarts only while the
     * login screen is still there.
     */
    @Override
    public void a(b.a.a.b.b_2 error) {
        //Show error
        activity.runOnUiThread(new SessionExpiredToast(this));
        //Clear credentials
        SessionStore.clearCredentials(activity);
        //Restart authentication
        if (activity.lock != null)
            activity.startActivity(activity.lock.a(activity));
    }
}
