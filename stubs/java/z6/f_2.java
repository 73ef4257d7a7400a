// Stand-in for a Kotlin standard library helper (shrunk name kept): a set of the items.
package z6;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class f_2 {
    public static <T> Set<T> v(T[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
