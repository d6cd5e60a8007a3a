// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// The lock: a(activity) gives the Intent of the sign-in screen (SignInScreen), whose results it
// hands to the callback until b(context) drops it. The builder's options change nothing here.
package com.auth0.android.lock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.Map;

public class d {
    static final String RESULT = "com.auth0.android.lock.standin.RESULT";

    private final BroadcastReceiver receiver;

    private d(Context context, final t callback) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String idToken = intent.getStringExtra("id_token");
                if (idToken == null) {
                    ((b_2) callback).a();
                } else {
                    ((b_2) callback).a(new b.a.a.e.a_2(idToken, intent.getStringExtra("access_token"),
                            intent.getStringExtra("token_type"), intent.getStringExtra("refresh_token"),
                            intent.getLongExtra("expires_in", 0)));
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(RESULT));
    }

    /**
     * The account argument is ignored here, unlike the library's lock, which takes its client id
     * and domain from the account to reach the sign-in service.
     */
    public static a_2 a(b.a.a.a_2 account, t callback) {
        return new a_2(callback);
    }

    public Intent a(Activity activity) {
        return new Intent(activity, SignInScreen.class);
    }

    public void b(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static class a_2 {
        private final t callback;

        a_2(t callback) {
            this.callback = callback;
        }

        public a_2 a(Map<String, Object> parameters) { return this; }

        public a_2 a(boolean option) { return this; }

        public a_2 b(boolean option) { return this; }

        public a_2 a(List<String> connections) { return this; }

        public a_2 a(int option) { return this; }

        public a_2 a(String option) { return this; }

        public d a(Activity activity) {
            return new d(activity, callback);
        }
    }
}
