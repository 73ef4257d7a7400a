/*
 * Pairing runs on a worker and, on success, sets the flag the ADB status call reads, so a later
 * status reply shows paired true.
 */
package app.channels;

import ai.vault.opv_app.MainActivity;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * The "opv/adb" pair call, run on its own thread: pairs with this device's adbd at 127.0.0.1 and
 * the port with the code, then replies on the main thread {"ok":true} or {"ok":false,"error":...}.
 */
public final class PairTask implements Function0<Unit> {
    private final MainActivity activity;
    private final int port;
    private final String code;
    private final g6.q_2 result;

    public PairTask(MainActivity activity, int port, String code, g6.q_2 result) {
        this.activity = activity;
        this.port = port;
        this.code = code;
        this.result = result;
    }

    @Override
    public Unit invoke() {
        String reply;
        try {
            // A false result is turned into an exception so that both failure paths share the
            // error reply below.
            if (!AdbState.get(activity).pair("127.0.0.1", port, code)) throw new IllegalStateException("wrong pairing code");
            // Written only on success; apply saves in the background.
            activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.opv_adb_paired", true).apply();
            reply = "{\"ok\":true}";
        } catch (Exception error) {
            String message = error.getMessage();
            // JSONObject.quote escapes and quotes the text: a refused code gives
            // {"ok":false,"error":"wrong pairing code"}, and an exception with no message uses its
            // toString.
            reply = "{\"ok\":false,\"error\":" + JSONObject.quote(message != null ? message : error.toString()) + "}";
        }
        // An effectively final copy for the lambda.
        String done = reply;
        activity.runOnUiThread(() -> result.success(done));
        return Unit.INSTANCE;
    }
}
