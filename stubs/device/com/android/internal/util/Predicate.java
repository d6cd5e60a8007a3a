// Stand-in for a framework interface that ACRA 4.9.2 uses while it starts and that the Android 15
// classes of Robolectric (the host here) no longer hold. Compiled with the tests and the start.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
