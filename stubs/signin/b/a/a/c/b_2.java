// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// The callback of a request: a(T) on success, a(U) on failure.
package b.a.a.c;

public interface b_2<T, U extends RuntimeException> {
    void a(T payload);

    void a(U error);
}
