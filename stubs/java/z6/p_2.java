// Stand-in for a Kotlin standard library helper (shrunk name kept): a map of pairs, in order.
package z6;

import java.util.LinkedHashMap;
import java.util.Map;

import y6.d_2;

public final class p_2 {
    public static Map<Object, Object> t(d_2[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (d_2 pair : pairs) map.put(pair.a, pair.b);
        return map;
    }
}
