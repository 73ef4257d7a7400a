/*
 * Tests the phone agent's Dart channel and its services, playing the system's part by delivering
 * each queued start intent to a service and destroying it once it stops itself. Calls carry the
 * signed-in session id unless a test overrides it; a wrong id or a session change ends in the
 * session error. Tests cover start, status and stop, the accessibility service flag, the settings
 * screen, the unlock PIN and the stop on an account change.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PhoneAgentTest extends AppTest {
    /** The system's part: runs each started intent on the service, destroys it once it stops itself. */
    static <T extends Service> ServiceController<T> deliver(ServiceController<T> service, Class<T> type) {
        // Drains every queued start intent in order. The service is built lazily from the first
        // intent; once it stops itself it is destroyed and set to null, so a later intent builds a
        // fresh one. A null return means the last delivered intent left the service stopped.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(type, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        return service;
    }

    private Reply agent(String method, Object... pairs) {
        Map<String, Object> arguments = args(pairs);
        // Tests may pass their own session_id in pairs; the default fills in only when one is
        // absent.
        arguments.putIfAbsent("session_id", sessionId);
        return call("opv/phone_agent", method, arguments);
    }

    @Test
    public void startsReportsAndStops() throws Exception {
        // The start reply is a JSON string whose ok field must be true.
        assertTrue(new JSONObject((String) agent("start").value).getBoolean("ok"));
        ServiceController<PhoneAgentService> service = deliver(null, PhoneAgentService.class);
        assertEquals(7201, shadowOf(service.get()).getLastForegroundNotificationId());
        JSONObject status = new JSONObject((String) agent("status").value);
        assertTrue(status.getBoolean("running"));
        assertEquals("Running", status.getString("last_status"));
        assertTrue(status.isNull("last_error"));
        assertEquals(server.baseUrl(), status.getString("server"));
        assertTrue(status.getBoolean("has_token"));
        // No accessibility service is connected in this test, so the status reports it as off.
        assertFalse(status.getBoolean("accessibility"));
        assertEquals(true, agent("isRunning").value);
        agent("stop");
        // Delivering the stop intent makes the service stop itself, so deliver returns null.
        assertNull(deliver(service, PhoneAgentService.class));
        assertEquals(false, agent("isRunning").value);
        assertEquals("Stopped", new JSONObject((String) agent("status").value).getString("last_status"));
    }

    @Test
    public void accessibilityServiceEnabledWhileConnected() {
        assertEquals(false, agent("isServiceEnabled").value);
        ServiceController<PhoneAccessibilityService> service = Robolectric.buildService(PhoneAccessibilityService.class).create();
        // The enabled flag follows the accessibility service's own life: on once connected, off
        // again once destroyed.
        service.get().onServiceConnected();
        assertEquals(true, agent("isServiceEnabled").value);
        service.destroy();
        assertEquals(false, agent("isServiceEnabled").value);
    }

    @Test
    public void opensAccessibilitySettings() {
        assertEquals(true, agent("openAccessibilitySettings").value);
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void setsHasAndClearsUnlockPin() {
        assertEquals(false, agent("hasUnlockPin").value);
        // The PIN is only ever checked for presence, not read back.
        agent("setUnlockPin", "pin", "1234");
        assertEquals(true, agent("hasUnlockPin").value);
        agent("clearUnlockPin");
        assertEquals(false, agent("hasUnlockPin").value);
    }

    @Test
    public void otherAccountIsRefusedAndStopsTheAgent() {
        // A call with any other session id is refused before the method runs.
        Reply refused = agent("status", "session_id", "session-2");
        assertEquals("session", refused.code);
        assertEquals("Your account changed", refused.message);
        agent("start");
        ServiceController<PhoneAgentService> service = deliver(null, PhoneAgentService.class);
        assertTrue(PhoneAgentService.running);
        String[] other = server.signIn("user-2");
        // Switching to another user with expectedId set to the current session stops a running
        // agent at once.
        call("opv/session", "change", args("id", "session-2", "server", server.baseUrl(), "access", other[0],
                "refresh", other[1], "expectedId", sessionId));
        assertFalse(PhoneAgentService.running);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After the switch the old session id is refused even for isRunning.
        assertEquals("session", agent("isRunning").code);
    }
}
