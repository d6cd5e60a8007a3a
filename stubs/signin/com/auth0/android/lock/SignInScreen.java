// Stand-in for the sign-in service's screen: an e-mail field, a sign-in and a cancel button.
// Signing in hands the lock credentials whose id token carries the address typed (an unsigned
// token: header, claims, empty signature); cancel, or back, reports a cancel.
package com.auth0.android.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SignInScreen extends Activity {
    EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        email = new EditText(this);
        email.setHint("E-mail address");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finishWith(new Intent(d.RESULT)));
        layout.addView(email);
        layout.addView(signIn);
        layout.addView(cancel);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        finishWith(new Intent(d.RESULT));
    }

    /**
     * Any well-formed address signs in here with no password and no request to the sign-in
     * service, whose own screen checks credentials with the service; the tokens are built locally
     * from the address, and the id token carries no signature.
     */
    void signIn() {
        String address = email.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.setError("Enter an e-mail address");
            return;
        }
        String name = address.substring(0, address.indexOf('@'));
        try {
            JSONObject claims = new JSONObject().put("sub", "email|" + address).put("email", address)
                    .put("name", name).put("nickname", name);
            String idToken = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
            finishWith(new Intent(d.RESULT).putExtra("id_token", idToken)
                    .putExtra("access_token", encode(address + "|access"))
                    .putExtra("token_type", "Bearer")
                    .putExtra("refresh_token", encode(address + "|refresh"))
                    .putExtra("expires_in", 86400L));
        } catch (JSONException e) {
            email.setError(e.getMessage());
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private void finishWith(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }
}
