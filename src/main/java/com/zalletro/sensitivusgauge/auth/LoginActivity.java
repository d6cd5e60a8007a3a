/*
 * Runs sign-in for other screens, which start it for a result. onCreate builds the auth0 object
 * and a lock configured with a scope, three connection names and LockCallback. It then either
 * shows the lock's screen or, when saved credentials hold a value, goes straight to fetchProfile.
 * LoginCallback receives the profile result, stores the session and finishes with RESULT_OK.
 * signOut and promptSignIn are static helpers that other screens call.
 */
package com.zalletro.sensitivusgauge.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.auth0.android.lock.t;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends Activity {
    private static final byte[] encodedClientValue = {0, 0, 0, 0, 0, 0, 0, 0};

    private b.a.a.a_2 auth0;
    private final t lockCallback = new LockCallback(this);
    /**
     * Package-private so LoginCallback can restart sign-in through it. It is null once the
     * activity has been destroyed.
     */
    com.auth0.android.lock.d lock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String clientId = StringUtil.bytesToXorString(encodedClientValue);
        auth0 = new b.a.a.a_2(clientId, getString(R.string.com_auth0_domain));

        Map<String, Object> authenticationParameters = new HashMap<>();
        // offline_access is the OpenID Connect scope that asks for a refresh token, which
        // SessionStore saves alongside the other tokens.
        authenticationParameters.put("scope", "openid offline_access");

        List<String> connections = new ArrayList<>();
        connections.add("Username-Password-Authentication");
        connections.add("google-oauth2");
        connections.add("facebook");

        com.auth0.android.lock.d.a_2 blder = com.auth0.android.lock.d.a(auth0, lockCallback);
        blder.a(authenticationParameters);
        blder.a(true);
        blder.b(true);
        blder.a(connections);
        blder.a(1);
        blder.a("zwatt");

        lock = blder.a(this);

        b.a.a.e.a_2 credentials = SessionStore.loadCredentials(this);
        // The value tested here is the one saveCredentials stores under AUTH0_ID_TOKEN. It is null
        // on first run and after clearCredentials, and then the lock's screen is shown.
        if (credentials.e() == null) {
            startActivity(lock.a(this));
        } else {
            fetchProfile(credentials);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LoginCallback's error path restarts authentication only while lock is set.
        lock.b(this);
        lock = null;
    }

    /**
     * Also called by LockCallback. LoginCallback receives the result together with the
     * credentials, so they are saved only once a profile comes back.
     */
    void fetchProfile(final b.a.a.e.a_2 credentials) {
        b.a.a.b.a_2 client = new b.a.a.b.a_2(auth0);
        client.a(credentials.e()).a(new LoginCallback(this, credentials));
    }

    public static void signOut(Context context) {
        SessionStore.clearCredentials(context);
        AuthPreferences.clearUser(context);

        Intent notification = new Intent("com.zalletro.signed_out");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(notification);
    }

    public static void promptSignIn(Activity activity, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.sign_in_to_update_firmware);
        builder.setPositiveButton(R.string.sign_in_or_register, new RetryLoginListener(activity, requestCode));
        builder.create().show();
    }
}
