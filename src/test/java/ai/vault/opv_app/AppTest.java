/*
 * A base for Robolectric tests. Before each test it installs the keystore provider and a fixed
 * media decoder, starts ApiServer and launches MainActivity. It then signs in "user-1" and passes
 * the tokens to the app with a session "change" call, so every test starts signed in as
 * "session-1". call sends a message through the activity's messenger and pumps the main looper
 * until the Reply marks itself done. After each test the activity is destroyed and the server
 * stopped.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import keystore.AndroidKeyStoreProvider;

import server.ApiServer;

/** The Dart side's part for tests: the server stand-in, MainActivity, a signed-in session and channel calls. */
public abstract class AppTest {
    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected String[] tokens;
    protected final String sessionId = "session-1";

    @Before
    public void startApp() throws Exception {
        // The device's keystore and media decoder, as the host provides them.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = new ApiServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // tokens[0] goes in as the access token and tokens[1] as the refresh token.
        tokens = server.signIn("user-1");
        // expectedId is empty, the id that means nobody is signed in, since this is the first
        // session.
        call("opv/session", "change", args("id", sessionId, "server", server.baseUrl(), "access", tokens[0],
                "refresh", tokens[1], "expectedId", ""));
    }

    @After
    public void stopApp() {
        controller.destroy();
        server.stop();
    }

    protected static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads the pairs two at a time, as a String key and then its value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps the later value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Sends a call as Dart would and runs the main looper until it is answered. */
    protected Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.messenger.send(channel, method, arguments, reply);
        // Allows ten seconds of real time before the test fails.
        waitFor(() -> reply.done, 10_000);
        return reply;
    }

    /** Runs the main looper until condition holds; fails after timeoutMs of real time. */
    protected static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        // Uses wall-clock time, because the main looper's clock moves only when the loop idles it.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass advances the main looper by 10 ms, which runs posted work such as
            // runOnUiThread replies, then sleeps 5 ms so worker threads can make progress.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A reply as the Dart side sees it. */
    public static final class Reply implements g6.q_2 {
        /**
         * Written last in each callback and volatile, so once waitFor sees it true, the fields set
         * before it are visible too.
         */
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override public void success(Object value) { this.value = value; done = true; }

        @Override public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override public void notImplemented() { notImplemented = true; done = true; }

        @Override public String toString() {
            // Example renderings: "notImplemented"; "session: Your account changed" for an error;
            // the value through String.valueOf otherwise, so a null success reads "null".
            return notImplemented ? "notImplemented" : code != null ? code + ": " + message : String.valueOf(value);
        }
    }
}
