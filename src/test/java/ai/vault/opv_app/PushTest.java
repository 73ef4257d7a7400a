/*
 * Tests the push channel: showing notifications from push payloads, the per-account state and
 * preview setting, the settings screen, taps handed to Dart and clearing. A payload is accepted
 * only when its binding, recipient and expiry fit the signed-in session; each event id is shown
 * once, and titles stay hidden until previews are on. Tests share the payload builder and read
 * posted notifications back from the notification manager.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import push.PushNotifications;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    private Map<String, Object> payload(String eventId) {
        // A payload valid for the signed-in session: bound to it, for user-1, expiring 60 s from
        // now.
        return args("protocol", "2", "binding_id", sessionId, "recipient_id", "user-1", "event_id", eventId,
                "expires_at", System.currentTimeMillis() + 60_000, "title", "Invoice paid", "body", "Details");
    }

    private Object show(Map<String, Object> payload) {
        return call("opv/push", "show", payload).value;
    }

    private StatusBarNotification[] active() {
        return activity.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    private Map<?, ?> state() {
        return (Map<?, ?>) call("opv/push", "state", args("session_id", sessionId)).value;
    }

    @Test
    public void showsPrivateNotificationOnceWithPreviewsOnlyWhenOn() {
        assertEquals(true, show(payload("e1")));
        // The same event id again is still answered true, but posts no second notification.
        assertEquals(true, show(payload("e1")));
        assertEquals(1, active().length);
        Notification posted = active()[0].getNotification();
        assertEquals("opv_updates", active()[0].getTag());
        assertEquals(Notification.VISIBILITY_PRIVATE, posted.visibility);
        // With previews off, the app name replaces the payload title in both the private and the
        // public version.
        assertEquals("Personal Ops Vault", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Personal Ops Vault", posted.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(true, call("opv/push", "previews", args("session_id", sessionId, "enabled", true)).value);
        // With previews on, the payload's own title is shown.
        show(payload("e2"));
        List<String> titles = new ArrayList<>();
        for (StatusBarNotification item : active()) titles.add(item.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(titles.toString(), titles.contains("Invoice paid"));
        Map<String, Object> silent = payload("e3");
        silent.put("silent", "1");
        // A silent payload is accepted but posts nothing, so the count stays at two.
        assertEquals(true, show(silent));
        assertEquals(2, active().length);
    }

    @Test
    public void refusesExpiredForeignOrDisabled() {
        Map<String, Object> expired = payload("e1");
        // Expired one millisecond ago.
        expired.put("expires_at", System.currentTimeMillis() - 1);
        Map<String, Object> tooFar = payload("e2");
        // Eleven minutes ahead is refused while 60 s is accepted, so the limit on future expiry
        // lies between them.
        tooFar.put("expires_at", System.currentTimeMillis() + 11 * 60_000);
        Map<String, Object> otherBinding = payload("e3");
        otherBinding.put("binding_id", "session-2");
        Map<String, Object> otherRecipient = payload("e4");
        otherRecipient.put("recipient_id", "user-2");
        for (Map<String, Object> refused : List.of(expired, tooFar, otherBinding, otherRecipient)) {
            assertEquals(false, show(refused));
        }
        // With the app's notifications turned off, even a valid payload is refused and the state
        // reports enabled as false.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, show(payload("e5")));
        assertEquals(false, state().get("enabled"));
        assertEquals(0, active().length);
    }

    @Test
    public void stateAndPreviewsPerAccount() {
        show(payload("e1"));
        Map<?, ?> state = state();
        assertEquals(true, state.get("enabled"));
        assertEquals("user-1", state.get("recipient_id"));
        assertEquals(false, state.get("previews"));
        assertEquals(1, state.get("active_count"));
        call("opv/push", "previews", args("session_id", sessionId, "enabled", true));
        assertEquals(true, state().get("previews"));
        // Another user on the same server starts with previews off.
        String[] other = server.signIn("user-2");
        // No refresh token is passed here; the switch still leaves the new account with its own
        // state.
        call("opv/session", "change", args("id", "session-2", "server", server.baseUrl(), "access", other[0],
                "expectedId", sessionId));
        Map<?, ?> otherState = (Map<?, ?>) call("opv/push", "state", args("session_id", "session-2")).value;
        assertEquals(false, otherState.get("previews"));
        assertEquals(0, otherState.get("active_count"));
        // After the switch the old session's state is refused with this message.
        assertEquals("Notification settings are unavailable for this login",
                call("opv/push", "state", args("session_id", sessionId)).message);
    }

    @Test
    public void settingsOpensTheAppsNotificationSettings() {
        call("opv/push", "settings", args("session_id", sessionId));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(activity.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void tapsReachDartAndAreTakenOnce() throws Exception {
        String tap = new JSONObject(payload("e1")).toString();
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(activity, MainActivity.class).putExtra("opv_push_payload", tap));
        List<Object> taps = new ArrayList<>();
        // The handler is set before setup, so the tap delivered during launch reaches it.
        launched.get().messenger.setDartHandler("opv/push", (call, result) -> taps.add(((Map<?, ?>) call.b).get("event_id")));
        launched.setup();
        assertEquals(List.of("e1"), taps);
        // A tap on an already running activity arrives through newIntent and is forwarded too.
        launched.newIntent(new Intent().putExtra("opv_push_payload", tap.replace("e1", "e2")));
        assertEquals(List.of("e1", "e2"), taps);
        Reply taken = new Reply();
        launched.get().messenger.send("opv/push", "takeTap", args("session_id", sessionId), taken);
        // takeTap returns the latest tap and removes it, so a second take returns null.
        assertEquals("e2", ((Map<?, ?>) taken.value).get("event_id"));
        launched.get().messenger.send("opv/push", "takeTap", args("session_id", sessionId), taken = new Reply());
        assertNull(taken.value);
        launched.destroy();
    }

    @Test
    public void clearNotificationsCancelsThemAll() {
        show(payload("e1"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // A notification with another tag and id is posted too; clearing must remove it as well.
        manager.notify("FCM-Notification:1", 7, active()[0].getNotification());
        PushNotifications.clearNotifications(activity);
        assertEquals(0, active().length);
        // Clearing also removes the opv_push_seen entry from the Flutter preferences.
        assertFalse(activity.getSharedPreferences("FlutterSharedPreferences", 0).contains("opv_push_seen"));
    }
}
