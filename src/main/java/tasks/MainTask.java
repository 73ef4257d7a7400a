/*
 * A Runnable for the main thread in which only kind 4 does anything: it sends the payload, as an
 * event map, to NativeHandsFreeService's current event bridge. Any other kind, or a missing
 * bridge, makes it a no-op.
 */
package tasks;

import ai.vault.opv_app.NativeHandsFreeService;

import bridge.EventBridge;

import java.util.Map;

/** Work posted to the main thread. Kind 4: hand a hands-free event to the events bridge. */
public final class MainTask implements Runnable {
    private final int kind;
    private final Object payload;

    public MainTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Read when the task runs rather than when it is built, so a bridge set after posting is
        // still used.
        EventBridge bridge = NativeHandsFreeService.eventBridge;
        if (kind == 4 && bridge != null) bridge.send((Map<String, Object>) payload);
    }
}
