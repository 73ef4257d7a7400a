// Stand-in for Kotlin standard library helpers (shrunk names kept): close with a cause, and
// start a thread.
package b3;

import java.io.Closeable;

public final class a_2 {
    /** Closes, adding a close failure to cause (or throwing it when there is no cause). */
    public static void j(Closeable closeable, Throwable cause) throws java.io.IOException {
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    /** Starts a thread running runnable, named when name is non-null; mask is ignored. */
    public static Thread n0(String name, Runnable runnable, int mask) {
        Thread thread = name == null ? new Thread(runnable) : new Thread(runnable, name);
        thread.start();
        return thread;
    }
}
