// Stand-in for the Flutter engine's reply object that every handler gets (host code, not served
// here). It passes one reply at most to the caller.
package f6;

import g6.q_2;

import java.util.concurrent.atomic.AtomicBoolean;

public final class j_2 implements q_2 {
    private final q_2 caller;
    private final AtomicBoolean done = new AtomicBoolean();

    public j_2(q_2 caller) {
        this.caller = caller;
    }

    private void once() {
        if (!done.compareAndSet(false, true)) throw new IllegalStateException("Reply already submitted");
    }

    @Override public void success(Object value) { once(); caller.success(value); }

    @Override public void error(String code, String message, Object details) {
        once();
        caller.error(code, message, details);
    }

    @Override public void notImplemented() { once(); caller.notImplemented(); }
}
