// Stand-in for a Kotlin standard library helper (shrunk name kept): the UTF-8 Charset.
package t7;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class a_2 {
    public static final Charset a = StandardCharsets.UTF_8;
}
