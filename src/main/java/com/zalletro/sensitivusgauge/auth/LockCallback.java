/*
 * Routes the lock's three outcomes back into LoginActivity. The credentials overload hands them to
 * fetchProfile and leaves the activity open until LoginCallback finishes it. The cancel and error
 * overloads log, set RESULT_CANCELED with an empty intent and finish, so callers see the same
 * result for both.
 */
package com.zalletro.sensitivusgauge.auth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

class LockCallback extends com.auth0.android.lock.b_2 {
    final LoginActivity activity;

    LockCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(b.a.a.e.a_2 credentials) {
        activity.fetchProfile(credentials);
    }

    @Override
    public void a() {
        Log.w("LoginActivity", "Authentication canceled");
        //should this be RESULT_CANCELED?
        activity.setResult(Activity.RESULT_CANCELED, new Intent());
        activity.finish();
    }

    @Override
    public void a(com.auth0.android.lock.utils.e error) {
        Log.w("LoginActivity", "Authentication error");
        activity.setResult(Activity.RESULT_CANCELED, new Intent());
        activity.finish();
    }
}
