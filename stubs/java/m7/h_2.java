// Stand-in for a Kotlin standard library helper (shrunk name kept): null-safe equals.
package m7;

import java.util.Objects;

public final class h_2 {
    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
