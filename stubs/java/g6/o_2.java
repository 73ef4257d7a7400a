// Stand-in for the Flutter engine's method call (host code, not served here): a method name and
// its arguments.
package g6;

import java.util.Map;

public final class o_2 {
    public final String a;
    public final Object b;

    public o_2(Object arguments, String method) {
        this.b = arguments;
        this.a = method;
    }

    /** The argument under key, or null when the arguments are not a map. */
    public final Object a(String key) {
        // Returns null for non-map arguments, where Flutter's MethodCall.argument throws
        // ClassCastException.
        return b instanceof Map ? ((Map<?, ?>) b).get(key) : null;
    }
}
