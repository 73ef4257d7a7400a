// Stand-in for the Flutter engine's binary messenger (host code, not served here). Native
// handlers register per channel name; the Dart side's part (the example, tests) sends calls with
// send and receives native calls through its own handlers (setDartHandler).
package flutter;

import f6.j_2;

import g6.o_2;
import g6.p_2;
import g6.q_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messenger {
    private final Map<String, p_2> handlers = new ConcurrentHashMap<>();
    private final Map<String, p_2> dartHandlers = new ConcurrentHashMap<>();

    public void setHandler(String channel, p_2 handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public void setDartHandler(String channel, p_2 handler) {
        dartHandlers.put(channel, handler);
    }

    /** A call from the Dart side; a handler's exception becomes an "error" reply. */
    public void send(String channel, String method, Object arguments, q_2 reply) {
        // Dispatch runs synchronously on the caller's thread, unlike the engine, which delivers
        // messages on the platform thread and replies asynchronously.
        dispatch(handlers.get(channel), new o_2(arguments, method), reply);
    }

    /** A call from native code to the Dart side. */
    public void toDart(String channel, o_2 call, q_2 reply) {
        dispatch(dartHandlers.get(channel), call, reply);
    }

    private static void dispatch(p_2 handler, o_2 call, q_2 reply) {
        j_2 result = new j_2(reply != null ? reply : new Ignored());
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (Exception error) {
            try {
                // details stays null here, whereas Flutter's MethodChannel adds the stack trace.
                result.error("error", error.getMessage(), null);
            } catch (IllegalStateException alreadyReplied) {
                // The handler replied before it failed; that reply stands.
            }
        }
    }

    private static final class Ignored implements q_2 {
        @Override public void success(Object value) {}

        @Override public void error(String code, String message, Object details) {}

        @Override public void notImplemented() {}
    }
}
