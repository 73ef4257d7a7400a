/*
 * Base for the foreground services that act for one signed-in account. onCreate reads the account
 * id once. onStartCommand passes an intent to the subclass's onAccountCommand only when
 * SessionAuth says the intent carries that id and the account is still signed in. A listener on
 * FlutterSharedPreferences stops running work once the stored account no longer matches.
 * Subclasses report isRunning and implement stopWork, and buildNotification gives them a
 * notification on the channel made in onCreate.
 */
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
 * A foreground service that belongs to the account signed in when it was made: it acts only on
 * intents for that account, and a change of account stops it.
 */
abstract class AccountService extends Service {
    private final String channelId;
    private final String channelName;
    /**
     * Set once in onCreate and read by subclasses. With no stored session it is empty, and
     * isAccountMatch never accepts an empty id, so such a service refuses every intent and stops
     * itself.
     */
    String accountSessionId;
    // A field, because SharedPreferences holds its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener sessionListener = (prefs, key) -> {
        // A write to any key in the file triggers this, not just the session; it reloads the
        // session each time and stops only work that is running.
        if (isRunning() && !SessionAuth.isAccountMatch(this, accountSessionId)) stopWork();
    };

    AccountService(String channelId, String channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
    }

    abstract boolean isRunning();

    /** Marks the work stopped and stops the service, which takes its notification down too. */
    abstract void stopWork();

    /** An intent for this service's account. */
    abstract int onAccountCommand(Intent intent);

    /**
     * Started only; binding returns no binder.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before the listener is registered and before any onStartCommand, which compares
        // intents against it.
        accountSessionId = SessionAuth.loadSession(this, "").id;
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sessionListener);
        // Notification channels exist from API 26; below that the notification needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it restarts a sticky service, also lands
        // here.
        if (!SessionAuth.isIntentForAccount(this, accountSessionId, channelId, intent)) {
            // Another account's intent changes nothing; a service with nothing running, or whose
            // account is gone, goes away.
            if (isRunning() && !SessionAuth.isAccountMatch(this, accountSessionId)) stopWork();
            else if (!isRunning()) stopSelf();
            // Not sticky, so the system does not restart the service for a refused intent.
            return START_NOT_STICKY;
        }
        return onAccountCommand(intent);
    }

    @Override
    public void onDestroy() {
        // Must be the same field instance that onCreate registered; a new lambda would leave the
        // old listener registered.
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(sessionListener);
        super.onDestroy();
    }

    /** The service's ongoing notification: its title and text. */
    Notification buildNotification(String title, String text) {
        // The notification is posted on channelId, the channel onCreate creates on API 26 and
        // later.
        z.l_2 builder = new z.l_2(this, channelId);
        builder.u.icon = R.drawable.opv_notification;
        builder.e = z.l_2.b(title);
        builder.f = z.l_2.b(text);
        builder.c(Notification.FLAG_ONGOING_EVENT, true);
        builder.k = false;
        builder.n = "service";
        return builder.a();
    }
}
