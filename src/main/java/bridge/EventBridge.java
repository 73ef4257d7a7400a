/*
 * Holds one g6.r_2 built from the messenger on the events channel name. send passes each map under
 * the method name "event", with null as the last argument.
 */
package bridge;

import flutter.Messenger;

import java.util.Map;

/** Sends the hands-free service's events to Dart on "opv/native_hands_free/events". */
public final class EventBridge {
    private final g6.r_2 channel;

    public EventBridge(Messenger messenger) {
        channel = new g6.r_2(messenger, "opv/native_hands_free/events");
    }

    public void send(Map<String, Object> event) {
        channel.a("event", event, null);
    }
}
