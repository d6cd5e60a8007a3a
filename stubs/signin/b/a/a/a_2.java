// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// The account: a client id and a domain. The stand-in needs neither and keeps them only.
package b.a.a;

public class a_2 {
    private final String clientId;
    private final String domain;

    public a_2(String clientId, String domain) {
        this.clientId = clientId;
        this.domain = domain;
    }
}
