// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// The callback of the sign-in screen: a(credentials) when signed in, a() when cancelled.
package com.auth0.android.lock;

public abstract class b_2 implements t {
    public abstract void a(b.a.a.e.a_2 credentials);

    public abstract void a();
}
