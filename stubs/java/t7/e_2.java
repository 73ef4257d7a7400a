// Stand-in for Kotlin standard library string helpers (shrunk names kept).
package t7;

import java.util.ArrayList;
import java.util.List;

public final class e_2 {
    /** Blank: empty or only white space. */
    public static boolean B(CharSequence text) {
        return text.toString().isBlank();
    }

    /** Splits at the delimiters into at most limit parts (0: no limit). */
    public static List<String> H(CharSequence text, String[] delimiters, int limit) {
        String value = text.toString();
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (limit <= 0 || parts.size() < limit - 1) {
            int at = -1;
            String found = null;
            for (String delimiter : delimiters) {
                int index = value.indexOf(delimiter, start);
                if (index >= 0 && (at < 0 || index < at)) {
                    at = index;
                    found = delimiter;
                }
            }
            if (found == null) break;
            parts.add(value.substring(start, at));
            start = at + found.length();
        }
        parts.add(value.substring(start));
        return parts;
    }
}
