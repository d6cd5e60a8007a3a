/*
 * Copies the stored user's id, email and name from AuthPreferences into a report object.
 * fromLoggedInUser returns null when no user id is stored, and single fields may still be null.
 */
package com.zalletro.sensitivusgauge.data;

import android.content.Context;

import com.zalletro.sensitivusgauge.auth.AuthPreferences;

public class ReportUser {
	public String id;
	public String email;
	public String username;

	public static ReportUser fromLoggedInUser(Context context) {
		if (AuthPreferences.isLoggedIn(context)) {
			ReportUser r = new ReportUser();
			r.username = AuthPreferences.getUserName(context);
			r.email = AuthPreferences.getEmail(context);
			r.id = AuthPreferences.getUserId(context);
			return r;
		} else
			return null;
	}
}
