// Stand-in for the Kotlin standard library's lazy value (shrunk name kept): computed once.
package y6;

import java.util.function.Supplier;

public final class g_2 {
    private Supplier<?> initializer;
    private Object value;

    public g_2(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public final synchronized Object a() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
