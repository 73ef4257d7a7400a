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

/**
 * Keeps the phone agent in the foreground for the signed-in account. The channel reads running,
 * lastStatus and lastError for "status"; they are written on the main thread.
 */
public final class PhoneAgentService extends Service {
    private static final String ACTION_STOP = "ai.vault.opv_app.PhoneAgentService.STOP";
    private static final String CHANNEL_ID = "opv_phone_agent";
    private static final int NOTIFICATION_ID = 7201;
    public static volatile boolean running;
    public static volatile String lastStatus;
    public static volatile String lastError;

    private String accountSessionId;
    // A field, because SharedPreferences holds its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener sessionListener = (prefs, key) -> {
        if (running && !SessionAuth.isAccountMatch(this, accountSessionId)) stopAgent();
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service belongs to the account signed in when it was made; a change of account stops it.
        accountSessionId = SessionAuth.loadSession(this, "").id;
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sessionListener);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Phone agent", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SessionAuth.shouldStopService(this, accountSessionId, "agent", intent)) {
            // Another account's intent changes nothing; a service with nothing running, or whose
            // account is gone, goes away.
            if (running && !SessionAuth.isAccountMatch(this, accountSessionId)) stopAgent();
            else if (!running) stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(intent.getAction())) {
            stopAgent();
            return START_NOT_STICKY;
        }
        try {
            z.l_2 builder = new z.l_2(this, CHANNEL_ID);
            builder.u.icon = R.drawable.opv_notification;
            builder.e = z.l_2.b("Phone agent");
            builder.f = z.l_2.b("Running");
            builder.c(Notification.FLAG_ONGOING_EVENT, true);
            builder.k = false;
            builder.n = "service";
            startForeground(NOTIFICATION_ID, builder.a());
            running = true;
            lastStatus = "Running";
            lastError = null;
        } catch (Throwable error) {
            // Same form as the channel's start reply: "SimpleName: message".
            String message = error.getMessage();
            lastError = error.getClass().getSimpleName() + ": " + (message == null ? "" : message);
            stopAgent();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(sessionListener);
        running = false;
        super.onDestroy();
    }

    private void stopAgent() {
        running = false;
        lastStatus = "Stopped";
        // Stopping the service takes its foreground notification down too.
        stopSelf();
    }
}
