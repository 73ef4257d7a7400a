// Stand-in for a Kotlin standard library helper (shrunk name kept): joins items.
package z6;

public final class e_2 {
    /** Joins the items with separator between prefix and postfix (null: none); mask is ignored. */
    public static String A(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, CharSequence truncated, int mask) {
        StringBuilder joined = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) joined.append(separator);
            joined.append(item);
            first = false;
        }
        return joined.append(postfix == null ? "" : postfix).toString();
    }
}
