// Stand-in for Kotlin standard library helpers under a shrunk name (kept as the code uses it):
// check and require failures.
package org.bouncycastle.eac.operator.jcajce;

public final class a_2 {
    public static void C(String message) {
        throw new IllegalStateException(message);
    }

    public static void y(String message) {
        throw new IllegalArgumentException(message);
    }
}
