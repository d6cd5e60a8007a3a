// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// The failure of a sign-in service request.
package b.a.a.b;

public class b_2 extends RuntimeException {
    public b_2(String message, Throwable cause) {
        super(message, cause);
    }
}
