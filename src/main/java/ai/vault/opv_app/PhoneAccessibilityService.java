package ai.vault.opv_app;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public final class PhoneAccessibilityService extends AccessibilityService {
    public static volatile PhoneAccessibilityService instance;

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
