package ai.vault.opv_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import app.channels.SessionAuth;

import java.net.HttpURLConnection;

/**
 * Keeps a browse-pilot task in the foreground with a notification showing what it is doing, for
 * the signed-in account. `running` is written on the main thread.
 */
public final class PilotBrowseService extends Service {
    private static final String ACTION_START = "ai.vault.opv_app.PilotBrowseService.START";
    private static final String ACTION_UPDATE = "ai.vault.opv_app.PilotBrowseService.UPDATE";
    private static final String ACTION_STOP = "ai.vault.opv_app.PilotBrowseService.STOP";
    private static final String CHANNEL_ID = "opv_pilot_browse";
    private static final int NOTIFICATION_ID = 7301;
    public static volatile boolean running;

    private String accountSessionId;
    // A field, because SharedPreferences holds its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener sessionListener = (prefs, key) -> {
        if (running && !SessionAuth.isAccountMatch(this, accountSessionId)) stopPilot();
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service belongs to the account signed in when it was made; a change of account stops it.
        accountSessionId = SessionAuth.loadSession(this, "").id;
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sessionListener);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Browse pilot", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SessionAuth.shouldStopService(this, accountSessionId, "pilot", intent)) {
            // Another account's intent changes nothing; a service with nothing running, or whose
            // account is gone, goes away.
            if (running && !SessionAuth.isAccountMatch(this, accountSessionId)) stopPilot();
            else if (!running) stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            startForeground(NOTIFICATION_ID, buildNotification(intent.getStringExtra("text")));
            running = true;
        } else if (ACTION_UPDATE.equals(action)) {
            // An update comes through startService, so it may not bring a stopped service back.
            if (!running) {
                stopSelf();
                return START_NOT_STICKY;
            }
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(intent.getStringExtra("text")));
        } else if (ACTION_STOP.equals(action)) {
            if (intent.getBooleanExtra("notify_gateway", true)) notifyStopped(intent.getStringExtra("task_id"));
            stopPilot();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(sessionListener);
        running = false;
        super.onDestroy();
    }

    private Notification buildNotification(String text) {
        z.l_2 builder = new z.l_2(this, CHANNEL_ID);
        builder.u.icon = R.drawable.opv_notification;
        builder.e = z.l_2.b("Browse pilot");
        builder.f = z.l_2.b(text);
        builder.c(Notification.FLAG_ONGOING_EVENT, true);
        builder.k = false;
        builder.n = "service";
        return builder.a();
    }

    /** Tells the server the task stopped, on a thread of its own: network is not allowed on main. */
    private void notifyStopped(String taskId) {
        String sessionId = accountSessionId;
        new Thread(() -> {
            try {
                HttpURLConnection connection = SessionAuth.openApiConnection(this, sessionId, "POST",
                        "v1/pilot/tasks/" + taskId + "/stop", null);
                try {
                    connection.getResponseCode();
                } finally {
                    connection.disconnect();
                }
            } catch (Throwable ignored) {
                // Not retried: the task stops on the phone either way.
            }
        }, "opv-pilot-stop").start();
    }

    private void stopPilot() {
        running = false;
        // Stopping the service takes its foreground notification down too.
        stopSelf();
    }
}
