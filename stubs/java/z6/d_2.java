// Stand-in for a Kotlin standard library helper (shrunk name kept): joins bytes.
package z6;

import java.util.function.Function;

public final class d_2 {
    /** Each byte through transform, joined with separator; mask (default arguments) is ignored. */
    public static String A(byte[] bytes, CharSequence separator, Function<Byte, CharSequence> transform, int mask) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) joined.append(separator);
            joined.append(transform.apply(bytes[i]));
        }
        return joined.toString();
    }
}
