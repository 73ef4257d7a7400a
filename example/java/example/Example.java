/*
 * Drives the app end to end under Robolectric. It sets up the activity and the phone's mic, audio
 * source and WebView package, then signs in and sends calls on the hands-free, audio, push and
 * browser channels. Every request goes through call, which waits by idling the main looper until
 * the reply arrives, so the calls run strictly in order. The hands-free service is built by hand
 * from the intent the app recorded, and it and the activity are destroyed before the server stops.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import ai.vault.opv_app.MainActivity;
import ai.vault.opv_app.NativeHandsFreeService;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;

import flutter.Messenger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import server.ApiServer;

/**
 * The Dart side's part, run under Robolectric: starts the server stand-in and the app, signs in
 * through "opv/session", then sends a few calls on the channels and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set in run from the activity before the first call; call sends every request through it.
     */
    private Messenger messenger;

    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer();
        // setup() takes the activity through create, start and resume, so it is ready before its
        // messenger is read.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        messenger = activity.messenger;
        // The phone: the mic permission is granted and the mic hears silence.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every read reports the full requested size after a 20 ms pause, so a reader never gets a
        // short or empty read and reads come at a steady pace.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                sleep(20);
                return size;
            }
        });
        // The phone's Android System WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // tokens[0] is sent as the access token and tokens[1] as the refresh token.
        String[] tokens = server.signIn("user-1");
        call("opv/session", "change", map("id", "session-1", "server", server.baseUrl(), "access", tokens[0],
                "refresh", tokens[1], "expectedId", ""));
        call("opv/session", "read", map("defaultServer", ""));

        call("opv/native_hands_free", "start", map("session_id", "session-1", "threshold", 0.5));
        // The system starts the service the app asked for.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // create() runs onCreate first, which reads the stored session id that onStartCommand then
        // compares with the intent; startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<NativeHandsFreeService> service =
                Robolectric.buildService(NativeHandsFreeService.class, started).create().startCommand(0, 1);
        call("opv/native_hands_free", "isRunning", null);

        // The reply to begin is kept as the track id that the later stop call sends back.
        Object track = call("opv/audio", "begin", map("label", "Example reply"));
        call("opv/audio", "state", null);
        call("opv/push", "state", map("session_id", "session-1"));
        call("opv/browser", "bind", map("session_id", "session-1", "user_id", "user-1"));

        // Hands-free is stopped through its channel before the service is destroyed, and the
        // server stops only after the activity, so no earlier step runs against a stopped server.
        call("opv/native_hands_free", "stop", map("session_id", "session-1"));
        service.destroy();
        call("opv/audio", "stop", map("id", track));
        app.destroy();
        server.stop();
    }

    /**
     * Sends one request and waits for its reply, then prints and returns it. A null success is
     * stored as the string "null" so the wait can tell it from no reply yet, and an error becomes
     * "error code: message". The wait lasts at most 1000 rounds of idling the main looper by 10 ms
     * and sleeping 5 ms; if nothing arrives, "null" is printed and null returned.
     */
    private Object call(String channel, String method, Object arguments) {
        Object[] reply = new Object[1];
        messenger.send(channel, method, arguments, new g6.q_2() {
            @Override public void success(Object value) { reply[0] = value == null ? "null" : value; }

            @Override public void error(String code, String message, Object details) {
                reply[0] = "error " + code + ": " + message;
            }

            @Override public void notImplemented() { reply[0] = "not implemented"; }
        });
        for (int i = 0; i < 1000 && reply[0] == null; i++) {
            // Handlers, and replies posted with runOnUiThread, run only when the main looper is
            // idled.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            sleep(5);
        }
        System.out.println(channel + " " + method + " -> " + reply[0]);
        return reply[0];
    }

    /**
     * Builds a map from alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. Keys
     * must be Strings, and an odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag, so it is set again here for the
            // caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
