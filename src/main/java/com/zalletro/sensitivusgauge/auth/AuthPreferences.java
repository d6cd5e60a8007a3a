/*
 * Keeps the signed-in user's profile strings, roles and a license user id in the app's default
 * SharedPreferences, with static read and write helpers. LoginCallback calls storeUser once a
 * profile arrives, and LoginActivity.signOut calls clearUser. The getters serve other code, such
 * as ReportUser. Sign-in status is only the presence of the stored user id, so isLoggedIn turns
 * true after storeUser writes one and false after clearUser. Both of these reset the license user
 * id to 0, and setLicenseUserId changes it only while a user id is stored.
 */
package com.zalletro.sensitivusgauge.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AuthPreferences {
    private static final String PREF_LICENSE_USER_ID = "pref_license_user_id";
    private static final String PREF_USER_NAME = "pref_user_name";
    private static final String PREF_USER_EMAIL = "pref_user_email";
    private static final String PREF_USER_PICTURE_URL = "pref_user_picture_url";
    private static final String PREF_USER_ID = "pref_user_id";
    private static final String PREF_USER_NICKNAME = "pref_user_nickname";
    private static final String PREF_USER_ROLES = "pref_user_roles";

    /**
     * Copies five string accessors of the profile into their keys and writes everything with a
     * single apply. A null string removes its key. Each newly stored user starts with license id 0
     * until setLicenseUserId is called.
     */
    static void storeUser(Context context, b.a.a.e.c_2 profile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_USER_NAME, profile.e());
        edit.putString(PREF_USER_EMAIL, profile.b());
        edit.putString(PREF_USER_PICTURE_URL, profile.g());
        edit.putString(PREF_USER_ID, profile.d());
        edit.putString(PREF_USER_NICKNAME, profile.f());
        edit.putInt(PREF_LICENSE_USER_ID, 0);

        Map<String, Object> applicationMetadata = profile.a();
        // Roles are optional. If there is no roles entry, or its value is null, nothing is written
        // for them and any set stored earlier stays.
        if (applicationMetadata != null && applicationMetadata.containsKey("roles")) {
            try {
                // The cast checks only that the value is a List. A value of another type throws
                // ClassCastException here, and the catch below skips it.
                List<String> roles = (List<String>) applicationMetadata.get("roles");
                if (roles != null) {
                    edit.putStringSet(PREF_USER_ROLES, new HashSet<>(roles));
                }
            } catch (ClassCastException ex) { // Ignore roles of an unexpected type
            }
        }

        edit.apply();
    }

    public static int getLicenseUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_LICENSE_USER_ID, 0);
    }

    public static String getEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_USER_EMAIL, null);
    }

    public static String getUserId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_USER_ID, null);
    }

    public static String getUserName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_USER_NAME, null);
    }

    /**
     * True once storeUser has written a non-null user id. False before any sign-in and after
     * clearUser removes the id.
     */
    public static boolean isLoggedIn(Context context) {
        return (getUserId(context) != null);
    }

    /**
     * Does nothing when no user id is stored, so a nonzero license id exists only alongside a
     * stored user.
     */
    public static void setLicenseUserId(Context context, int licenseUserId) {
        if (isLoggedIn(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(PREF_LICENSE_USER_ID, licenseUserId);
            edit.apply();
        }
    }

    /**
     * Writing null strings and a null set removes those keys, which makes isLoggedIn false. The
     * license id goes back to 0, the same value getLicenseUserId returns when the key is absent.
     */
    static void clearUser(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_USER_NAME, null);
        edit.putString(PREF_USER_EMAIL, null);
        edit.putString(PREF_USER_PICTURE_URL, null);
        edit.putString(PREF_USER_ID, null);
        edit.putString(PREF_USER_NICKNAME, null);
        edit.putStringSet(PREF_USER_ROLES, null);
        edit.putInt(PREF_LICENSE_USER_ID, 0);
        edit.apply();
    }
}
