// Stand-in for the Flutter engine's method channel (host code, not served here).
package g6;

import flutter.Messenger;

public final class r_2 {
    private final Messenger messenger;
    private final String name;

    public r_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of calls from the Dart side; null clears it. */
    public final void b(p_2 handler) {
        messenger.setHandler(name, handler);
    }

    /** Calls the Dart side; callback (may be null) gets its reply. */
    public final void a(String method, Object arguments, q_2 callback) {
        // Runs the Dart handler at once on this thread, unlike Flutter's invokeMethod, which
        // replies asynchronously.
        messenger.toDart(name, new o_2(arguments, method), callback);
    }
}
