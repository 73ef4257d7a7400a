/*
 * Combines a live connect attempt with the stored pairing flag into one JSON reply. The two are
 * independent, so the reply can say paired but not connected.
 */
package app.channels;

import ai.vault.opv_app.MainActivity;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The "opv/adb" status call, run on its own thread since connecting may block: replies on the
 * main thread with {"paired": the stored flag, "connected": whether the stored key connects}.
 */
public final class AdbTask implements Function0<Unit> {
    private final MainActivity activity;
    private final g6.q_2 result;

    /** kind is the task's variant; status is the only one (0). */
    public AdbTask(int kind, MainActivity activity, g6.q_2 result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public Unit invoke() {
        boolean connected;
        try {
            // Any exception, including a failure to build the manager, counts as not connected;
            // 5000 is the timeout handed to autoConnect.
            connected = AdbState.get(activity).autoConnect(activity, 5000);
        } catch (Exception error) {
            connected = false;
        }
        boolean paired = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.opv_adb_paired", false);
        // E.g. paired but unreachable gives {"paired":true,"connected":false}.
        String reply = "{\"paired\":" + paired + ",\"connected\":" + connected + "}";
        // success is called on the main thread, because this runs on a worker.
        activity.runOnUiThread(() -> result.success(reply));
        return Unit.INSTANCE;
    }
}
