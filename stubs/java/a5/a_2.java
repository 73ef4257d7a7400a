// Stand-in for a Kotlin standard library helper (shrunk name kept): error(message).
package a5;

public final class a_2 {
    public static void h(String message) {
        throw new IllegalStateException(message);
    }
}
