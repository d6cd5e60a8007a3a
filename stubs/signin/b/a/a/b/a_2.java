// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// The authentication client. a(idToken) asks for the profile that the token names: the stand-in
// reads it from the token itself (see com.auth0.android.lock.SignInScreen) and fails for a token
// it cannot read.
package b.a.a.b;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.util.HashMap;

public class a_2 {
    private final b.a.a.a_2 account;

    public a_2(b.a.a.a_2 account) {
        this.account = account;
    }

    public b.a.a.f.a_2<b.a.a.e.c_2, b_2> a(final String idToken) {
        return callback -> new Handler(Looper.getMainLooper()).post(() -> {
            b.a.a.e.c_2 profile;
            try {
                String[] parts = idToken.split("\\.");
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
                profile = new b.a.a.e.c_2(claims.getString("sub"), claims.getString("email"), claims.getString("name"),
                        claims.getString("nickname"), null, new HashMap<>());
            } catch (Exception e) {
                callback.a(new b_2("Cannot read the id token", e));
                return;
            }
            callback.a(profile);
        });
    }
}
