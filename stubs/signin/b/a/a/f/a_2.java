// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// A request; a(callback) starts it and answers on the main thread.
package b.a.a.f;

public interface a_2<T, U extends RuntimeException> {
    void a(b.a.a.c.b_2<T, U> callback);
}
