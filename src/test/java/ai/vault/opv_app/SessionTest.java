/*
 * Drives the native "opv/session" and "opv/crash" channels through AppTest's call helper and
 * checks what each call leaves behind in stored session data, posted notifications, shared
 * preferences and the activity window. Account changes are compare-and-set: a change applies only
 * when the expected id (and, if asked, the expected refresh token) match, and a real account
 * switch clears the app's notifications. Refresh rotates tokens on the test server and stores what
 * it returns. Preference and privacy calls act only for the signed-in id, and a crash record can
 * be read exactly once.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import app.channels.SessionAuth;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTest {
    /**
     * The reply value is taken as the stored session map; tests read its "id" and "access" entries
     * from it.
     */
    private Map<?, ?> read() {
        return (Map<?, ?>) call("opv/session", "read", args("defaultServer", "https://default/")).value;
    }

    /**
     * This is the file that Flutter's shared_preferences plugin uses on Android, which is why the
     * asserted keys carry a "flutter." prefix.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void changeIsCompareAndSetAndAccountChangeClearsNotifications() {
        // Before any change, the stored access token is tokens[0], the baseline that the refused
        // changes must leave in place.
        assertEquals(tokens[0], read().get("access"));
        // Wrong expected id, then wrong expected refresh token: refused, nothing stored.
        assertNull(call("opv/session", "change", args("id", "x", "server", "s/", "expectedId", "other")).value);
        // The id matches here, but compareRefresh also checks the stored refresh token, and
        // "stale" is not tokens[1].
        assertNull(call("opv/session", "change", args("id", sessionId, "server", "s/", "expectedId", sessionId,
                "compareRefresh", true, "expectedRefresh", "stale")).value);
        assertEquals(tokens[0], read().get("access"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // A notification tagged "opv_updates" with id 1 is posted, so the counts that follow show
        // whether a change cleared it.
        manager.notify("opv_updates", 1, new Notification.Builder(activity, "c").setSmallIcon(R.drawable.opv_notification).build());
        // Same account, new tokens: notifications stay.
        call("opv/session", "change", args("id", sessionId, "server", server.baseUrl(), "access", "a2",
                "expectedId", sessionId, "compareRefresh", true, "expectedRefresh", tokens[1]));
        assertEquals(1, manager.getActiveNotifications().length);
        // A new id with the correct expectedId is accepted, and the reply value is the new session
        // map.
        Map<?, ?> changed = (Map<?, ?>) call("opv/session", "change", args("id", "session-2", "server", "s/",
                "expectedId", sessionId)).value;
        assertEquals("session-2", changed.get("id"));
        // The account switch to "session-2" removed the notification posted above; the same-id
        // change did not.
        assertEquals(0, manager.getActiveNotifications().length);
        // A reset ignores the expected id; signing out leaves the default server.
        call("opv/session", "change", args("id", "", "server", "https://default/", "expectedId", "nobody", "reset", true));
        // After the reset the stored id is the empty string, the signed-out state.
        assertEquals("", read().get("id"));
        // A change that carries only an id fails with error code "session" instead of returning
        // null.
        assertEquals("session", call("opv/session", "change", args("id", "x")).code);
    }

    @Test
    public void refreshRotatesTokensOnTheServer() throws Exception {
        Map<?, ?> refreshed = (Map<?, ?>) call("opv/session", "refresh", args("id", sessionId)).value;
        assertNotEquals(tokens[0], refreshed.get("access"));
        assertEquals(refreshed, read());
        // The stored tokens work; a refresh after a concurrent one makes no request.
        assertEquals(200, SessionAuth.openApiConnection(activity, sessionId, "GET", "v1/chat/threads", null)
                .getResponseCode());
        // The request count is captured so the next refresh can be shown to send nothing.
        int requests = server.requests.size();
        assertEquals(200, SessionAuth.refreshSession(activity, sessionId, tokens[0]));
        assertEquals(requests, server.requests.size());
        // "session-2" is not the signed-in account, so its refresh fails with the message asserted
        // below.
        Reply other = call("opv/session", "refresh", args("id", "session-2"));
        assertEquals("Could not refresh account", other.message);
    }

    @Test
    public void preferenceAndPrivacyOnlyForTheSignedInAccount() {
        assertEquals(true, call("opv/session", "preference", args("id", sessionId, "key", "opv_hf_dnd", "value", true)).value);
        call("opv/session", "preference", args("id", sessionId, "key", "opv_hf_thread", "value", "t-9"));
        assertEquals(false, call("opv/session", "preference", args("id", "other", "key", "opv_hf_thread", "value", "x")).value);
        assertTrue(prefs().getBoolean("flutter.opv_hf_dnd", false));
        assertEquals("t-9", prefs().getString("flutter.opv_hf_thread", null));
        // A null value removes the key instead of storing null.
        call("opv/session", "preference", args("id", sessionId, "key", "opv_hf_dnd", "value", null));
        assertFalse(prefs().contains("flutter.opv_hf_dnd"));
        // A call with no key fails with error code "session".
        assertEquals("session", call("opv/session", "preference", args("id", sessionId)).code);

        // A secure value of true sets FLAG_SECURE on the activity window.
        call("opv/session", "privacy", args("id", sessionId, "secure", true));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // A call from another id leaves the flag set, as the next line checks.
        call("opv/session", "privacy", args("id", "other", "secure", false));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Leaving out "secure" counts as false: the flag is cleared.
        call("opv/session", "privacy", args("id", sessionId));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void crashIsWrittenThenReadOnce() {
        // The process's default handler is called directly with a thread named "worker", so no
        // real thread has to die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new RuntimeException("boom"));
        // The recorded text holds both the exception message and the thread name.
        String crash = (String) call("opv/crash", "readAndClearCrash", null).value;
        assertTrue(crash, crash.contains("boom") && crash.contains("worker"));
        // A second read returns null, so the first read cleared the record.
        assertNull(call("opv/crash", "readAndClearCrash", null).value);
    }
}
