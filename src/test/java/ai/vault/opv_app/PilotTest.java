/*
 * Tests the pilot browse channel: a foreground service whose notification follows a task's
 * progress, an encrypted vault kept in shared preferences, saving a file into the shared Downloads
 * collection, and the background setup flow. Started intents are delivered with
 * PhoneAgentTest.deliver, so each start, update or stop reaches the service the way the system
 * would hand it over. Every call carries the signed-in session id unless a test passes another.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PilotTest extends AppTest {
    private Reply pilot(String method, Object... pairs) {
        Map<String, Object> arguments = args(pairs);
        // A session_id passed in pairs wins over the signed-in one.
        arguments.putIfAbsent("session_id", sessionId);
        return call("opv/pilot_browse", method, arguments);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string null, so the assertion fails instead
        // of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void startUpdateAndStop() {
        pilot("start", "task_id", "t1", "text", "Opening the page");
        ServiceController<PilotBrowseService> service = PhoneAgentTest.deliver(null, PilotBrowseService.class);
        assertEquals("Opening the page", text(shadowOf(service.get()).getLastForegroundNotification()));
        assertEquals(true, pilot("isRunning").value);
        pilot("update", "task_id", "t1", "text", "Reading the form");
        // The update arrives as another start intent; the text then changes on the existing
        // notification, read back through the notification manager.
        PhoneAgentTest.deliver(service, PilotBrowseService.class);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals("Reading the form", text(shadowOf(manager).getNotification(7301)));
        // With notify_gateway false the server is not told; t1's stop request must never show up
        // below.
        pilot("stop", "task_id", "t1", "notify_gateway", false);
        assertNull(PhoneAgentTest.deliver(service, PilotBrowseService.class));
        assertEquals(false, pilot("isRunning").value);

        pilot("start", "task_id", "t2", "text", "Again");
        service = PhoneAgentTest.deliver(null, PilotBrowseService.class);
        pilot("stop", "task_id", "t2", "notify_gateway", true);
        assertNull(PhoneAgentTest.deliver(service, PilotBrowseService.class));
        assertEquals(false, pilot("isRunning").value);
        // The gateway call for t2 is made after the stop returns, so the test waits up to 5 s for
        // it.
        waitFor(() -> server.requests.contains("POST v1/pilot/tasks/t2/stop"), 5000);
        assertFalse(server.requests.contains("POST v1/pilot/tasks/t1/stop"));
    }

    @Test
    public void vaultKeepsDeletesAndRefusesTamperedEntries() {
        assertEquals(true, pilot("vaultPut", "name", "card", "value", "4111 1111").value);
        assertEquals("4111 1111", pilot("vaultGet", "name", "card").value);
        assertEquals(true, pilot("vaultDelete", "name", "card").value);
        // A deleted entry reads back as null, as a missing one does.
        assertNull(pilot("vaultGet", "name", "card").value);

        pilot("vaultPut", "name", "pin", "value", "9876");
        SharedPreferences vault = activity.getSharedPreferences("PilotBrowseVault", 0);
        // One ciphertext character changed, before the base64 padding: GCM must refuse it.
        String stored = vault.getString("pin", null);
        // Three characters from the end lies before the base64 padding, so the change alters the
        // ciphertext itself.
        int at = stored.length() - 3;
        // Picks a different character in either case, so the stored value surely changes.
        char flipped = stored.charAt(at) == 'A' ? 'B' : 'A';
        // commit writes at once, so the next read sees the changed entry.
        vault.edit().putString("pin", stored.substring(0, at) + flipped + stored.substring(at + 1)).commit();
        // A tampered entry fails authentication and reads back as null instead of throwing.
        assertNull(pilot("vaultGet", "name", "pin").value);
    }

    @Test
    public void savesDownloadThroughMediaStore() throws Exception {
        File source = new File(activity.getCacheDir(), "report.pdf");
        byte[] bytes = "%PDF-1.4 report".getBytes("UTF-8");
        Files.write(source.toPath(), bytes);
        // Robolectric's media provider numbers rows from 1; its file descriptors need java.io opened
        // to the JVM's unnamed module, so the bytes go to a registered stream instead.
        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, saved);

        // The reply is the new row's content URI; the bytes land in the registered stream.
        assertEquals(uri.toString(), pilot("saveDownload", "source_path", source.getPath(),
                "display_name", "report.pdf", "mime_type", "application/pdf").value);
        assertArrayEquals(bytes, saved.toByteArray());
        try (Cursor row = activity.getContentResolver().query(uri, new String[] {"relative_path", "is_pending"}, null, null, null)) {
            row.moveToFirst();
            assertEquals("Download/PilotBrowse", row.getString(0));
            // The row is marked not pending once the copy is done.
            assertEquals(0, row.getInt(1));
        }
        // A source file that does not exist gives a null result.
        assertNull(pilot("saveDownload", "source_path", new File(activity.getCacheDir(), "gone").getPath()).value);
    }

    @Test
    public void prepareBackgroundAsksThenOpensBatterySettings() {
        assertEquals(true, pilot("prepareBackground").value);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The notification permission is asked for first, through the system's permission request
        // screen.
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"}, asked.requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The battery settings screen opens only after the permission result comes back granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void gatedCallsNeedTheSignedInAccount() {
        Reply refused = pilot("vaultGet", "name", "card", "session_id", "session-2");
        assertEquals("session", refused.code);
        assertEquals("Your account changed", refused.message);
        // For another session, isRunning answers false instead of the session error.
        assertEquals(false, pilot("isRunning", "session_id", "session-2").value);
    }
}
