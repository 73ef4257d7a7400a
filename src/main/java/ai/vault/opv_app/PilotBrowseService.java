/*
 * Keeps the foreground notification of a browse-pilot task. START puts the service in the
 * foreground with the intent's "text", and UPDATE rewrites that notification while the service is
 * running. STOP ends it and by default first tells the server on a background thread. Every action
 * arrives through AccountService's account check; an unknown action changes nothing and keeps the
 * service sticky.
 */
package ai.vault.opv_app;

import android.app.NotificationManager;
import android.content.Intent;

import app.channels.SessionAuth;

import java.net.HttpURLConnection;

/**
 * Keeps a browse-pilot task in the foreground with a notification showing what it is doing, for
 * the signed-in account. `running` is written on the main thread.
 */
public final class PilotBrowseService extends AccountService {
    private static final String ACTION_START = "ai.vault.opv_app.PilotBrowseService.START";
    private static final String ACTION_UPDATE = "ai.vault.opv_app.PilotBrowseService.UPDATE";
    private static final String ACTION_STOP = "ai.vault.opv_app.PilotBrowseService.STOP";
    private static final int NOTIFICATION_ID = 7301;
    public static volatile boolean running;

    public PilotBrowseService() {
        super("opv_pilot_browse", "Browse pilot");
    }

    @Override boolean isRunning() { return running; }

    @Override
    int onAccountCommand(Intent intent) {
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // running is set only after startForeground returns, so a throw leaves it false.
            startForeground(NOTIFICATION_ID, buildNotification("Browse pilot", intent.getStringExtra("text")));
            running = true;
        } else if (ACTION_UPDATE.equals(action)) {
            // An update comes through startService, so it may not bring a stopped service back.
            if (!running) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // The same notification id, so this replaces the foreground notification instead of
            // adding a second one.
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,
                    buildNotification("Browse pilot", intent.getStringExtra("text")));
        } else if (ACTION_STOP.equals(action)) {
            // Without the "notify_gateway" extra the server is told; only an explicit false skips
            // it. The request is only started here, so stopWork does not wait for it.
            if (intent.getBooleanExtra("notify_gateway", true)) notifyStopped(intent.getStringExtra("task_id"));
            stopWork();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /** Tells the server the task stopped, on a thread of its own: network is not allowed on main. */
    private void notifyStopped(String taskId) {
        // Read on the calling thread before the new thread starts, so the request is made for the
        // account this service belongs to.
        String sessionId = accountSessionId;
        new Thread(() -> {
            try {
                // Throws once the account has changed, and the catch below absorbs that too.
                HttpURLConnection connection = SessionAuth.openApiConnection(this, sessionId, "POST",
                        "v1/pilot/tasks/" + taskId + "/stop", null);
                try {
                    // Reading the response code sends the request and waits for the reply; the
                    // code itself is not used.
                    connection.getResponseCode();
                } finally {
                    connection.disconnect();
                }
            } catch (Throwable ignored) {
                // Not retried: the task stops on the phone either way.
            }
        }, "opv-pilot-stop").start();
    }

    @Override
    void stopWork() {
        running = false;
        stopSelf();
    }
}
