/*
 * Persists one token set in a private SharedPreferences file named AUTH0_SHARED_PREFERENCES, kept
 * apart from the profile data in AuthPreferences. LoginCallback saves it after a profile fetch
 * succeeds, LoginActivity loads it on start, and the failure path and signOut clear it.
 */
package com.zalletro.sensitivusgauge.auth;

import android.content.Context;
import android.content.SharedPreferences;

class SessionStore {
    /**
     * Writes five accessor values under fixed keys in one apply. A null string removes its key.
     */
    static void saveCredentials(Context context, b.a.a.e.a_2 credentials) {
        SharedPreferences prefs = context.getSharedPreferences("AUTH0_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("AUTH0_ID_TOKEN", credentials.e())
                .putString("AUTH0_REFRESH_TOKEN", credentials.f())
                .putString("AUTH0_ACCESS_TOKEN", credentials.a())
                .putString("AUTH0_CREDENTIAL_TYPE", credentials.h())
                .putLong("AUTH0_EXPIRES_IN", credentials.d())
                .apply();
    }

    static b.a.a.e.a_2 loadCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AUTH0_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        String idToken = prefs.getString("AUTH0_ID_TOKEN", null);
        String accessToken = prefs.getString("AUTH0_ACCESS_TOKEN", null);
        String tokenType = prefs.getString("AUTH0_CREDENTIAL_TYPE", null);
        String refreshToken = prefs.getString("AUTH0_REFRESH_TOKEN", null);
        // With no stored expiry the default is 60*60*24 = 86400. The object is returned even when
        // every token is null.
        long expiresIn = prefs.getLong("AUTH0_EXPIRES_IN", 60 * 60 * 24);
        return new b.a.a.e.a_2(idToken, accessToken, tokenType, refreshToken, expiresIn);
    }

    /**
     * Removes the four string keys but leaves AUTH0_EXPIRES_IN, so a later load returns null
     * tokens with the last saved expiry.
     */
    static void clearCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AUTH0_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("AUTH0_ID_TOKEN", null)
                .putString("AUTH0_REFRESH_TOKEN", null)
                .putString("AUTH0_ACCESS_TOKEN", null)
                .putString("AUTH0_CREDENTIAL_TYPE", null)
                .apply();
    }
}
