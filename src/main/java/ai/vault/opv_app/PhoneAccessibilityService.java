/*
 * Publishes the connected accessibility service through a static field for the rest of the app; it
 * handles no events itself.
 */
package ai.vault.opv_app;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/** The phone agent's hands on the screen. `instance` is set while the system has it connected. */
public final class PhoneAccessibilityService extends AccessibilityService {
    /**
     * volatile so other threads see both the set and the clear; null whenever the service is
     * unbound or destroyed.
     */
    public static volatile PhoneAccessibilityService instance;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared on unbind as well as on destroy, whichever comes first.
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
