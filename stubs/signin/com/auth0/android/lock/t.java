// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// What the sign-in screen reports to: a(error) on failure.
package com.auth0.android.lock;

public interface t {
    void a(com.auth0.android.lock.utils.e error);
}
