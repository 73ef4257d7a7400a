/*
 * Robolectric tests of the "opv/adb" channel, run on top of AppTest's signed-in session. Before
 * each test, the pairing port and code on Adbd are set and the cached connection manager is
 * cleared. The tests check pairing with the right or a wrong code or port, and refusal of a
 * missing port or blank code. They also check that forget deletes the key files, that developer
 * settings open, and that a call for another session id is refused.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adbd.Adbd;

import app.channels.AdbState;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdbTest extends AppTest {
    @Before
    public void openPairing() {
        // The manager outlives the test that made it, with a key from that test's files.
        AdbState.connectionManager = null;
        // These values must match what pairsWithTheRightCode sends, and wrongCodeOrPortFails
        // relies on 37124 being a different port.
        Adbd.pairingPort = 37123;
        Adbd.pairingCode = "482915";
    }

    /**
     * Prepends the signed-in session id to the given key/value pairs and parses the reply, which
     * arrives as a JSON string. For example, adb("status") sends only session_id.
     */
    private JSONObject adb(String method, Object... more) throws Exception {
        Object[] pairs = new Object[more.length + 2];
        pairs[0] = "session_id";
        pairs[1] = sessionId;
        System.arraycopy(more, 0, pairs, 2, more.length);
        return new JSONObject((String) call("opv/adb", method, args(pairs)).value);
    }

    private Object isPaired() {
        // isPaired answers with a plain value rather than JSON, so it does not go through adb().
        return call("opv/adb", "isPaired", args("session_id", sessionId)).value;
    }

    @Test
    public void pairsWithTheRightCode() throws Exception {
        assertTrue(adb("pair", "port", 37123, "code", "482915").getBoolean("ok"));
        // A successful pairing must show in isPaired and in status, and status must also report a
        // live connection.
        assertEquals(true, isPaired());
        JSONObject status = adb("status");
        assertTrue(status.getBoolean("paired"));
        assertTrue(status.getBoolean("connected"));
    }

    @Test
    public void wrongCodeOrPortFails() throws Exception {
        // A wrong code gives ok false plus an error field; only the field's presence is checked.
        JSONObject wrongCode = adb("pair", "port", 37123, "code", "111111");
        assertFalse(wrongCode.getBoolean("ok"));
        assertTrue(wrongCode.has("error"));
        // Nothing listens there: the connection failure is the reply.
        JSONObject wrongPort = adb("pair", "port", 37124, "code", "482915");
        assertEquals("Connection refused", wrongPort.getString("error"));
        // Neither failed attempt may leave the device paired or connected.
        assertEquals(false, isPaired());
        assertFalse(adb("status").getBoolean("connected"));
    }

    @Test
    public void missingPortOrEmptyCode() throws Exception {
        // Leaving out the port gives a fixed message naming both inputs.
        JSONObject noPort = adb("pair", "code", "482915");
        assertEquals("enter the pairing port and 6-digit code", noPort.getString("error"));
        // A code that is only a space counts as missing.
        assertFalse(adb("pair", "port", 37123, "code", " ").getBoolean("ok"));
    }

    @Test
    public void forgetDeletesTheKey() throws Exception {
        assertTrue(adb("pair", "port", 37123, "code", "482915").getBoolean("ok"));
        assertTrue(adb("status").getBoolean("connected"));
        // Pairing creates both adbkey and adbcert under files/adb; forget must remove both.
        File dir = new File(activity.getFilesDir(), "adb");
        assertTrue(new File(dir, "adbkey").exists() && new File(dir, "adbcert").exists());
        assertTrue(adb("forget").getBoolean("ok"));
        assertFalse(new File(dir, "adbkey").exists() || new File(dir, "adbcert").exists());
        assertEquals(false, isPaired());
        // A new key was never paired, so the device refuses it.
        assertFalse(adb("status").getBoolean("connected"));
    }

    @Test
    public void opensDeveloperSettings() {
        assertEquals(true, call("opv/adb", "openDevSettings", args("session_id", sessionId)).value);
        // The channel answers true and starts an activity with the developer-settings action.
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void otherSessionIsRefused() {
        // This id differs from the signed-in "session-1", so the call is refused with the
        // "session" code.
        Reply reply = call("opv/adb", "isPaired", args("session_id", "session-2"));
        assertEquals("session", reply.code);
        assertEquals("Your account changed", reply.message);
    }
}
