// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// Credentials: e() id token, a() access token, h() type, f() refresh token, d() expiry in seconds.
package b.a.a.e;

public class a_2 {
    private final String idToken;
    private final String accessToken;
    private final String type;
    private final String refreshToken;
    private final long expiresIn;

    public a_2(String idToken, String accessToken, String type, String refreshToken, long expiresIn) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.type = type;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public String e() { return idToken; }

    public String a() { return accessToken; }

    public String h() { return type; }

    public String f() { return refreshToken; }

    public long d() { return expiresIn; }
}
