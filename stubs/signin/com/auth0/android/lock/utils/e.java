// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// A failure of the sign-in screen.
package com.auth0.android.lock.utils;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
