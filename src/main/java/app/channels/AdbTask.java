package app.channels;

import ai.vault.opv_app.MainActivity;

/**
 * The "opv/adb" status call, run on its own thread since connecting may block: replies on the
 * main thread with {"paired": the stored flag, "connected": whether the stored key connects}.
 */
public final class AdbTask implements Runnable {
    private final MainActivity activity;
    private final f6.j_2 result;

    /** kind is the task's variant; status is the only one (0). */
    public AdbTask(int kind, MainActivity activity, f6.j_2 result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        boolean connected;
        try {
            connected = AdbState.get(activity).autoConnect(activity, 5000);
        } catch (Exception error) {
            connected = false;
        }
        boolean paired = activity.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.opv_adb_paired", false);
        String reply = "{\"paired\":" + paired + ",\"connected\":" + connected + "}";
        activity.runOnUiThread(() -> result.success(reply));
    }
}
