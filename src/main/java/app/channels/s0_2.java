package app.channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The push plugin's API 26 calls, outlined: the "opv_updates" notification channel. */
public final class s0_2 {
    private s0_2() {}

    public static NotificationChannel f(NotificationManager manager) {
        return manager.getNotificationChannel("opv_updates");
    }

    public static NotificationChannel B() {
        return new NotificationChannel("opv_updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void s(NotificationChannel channel) {
        channel.setDescription("Updates from your Personal Ops Vault");
    }

    public static void C(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static Notification.Builder d(Context context) {
        return new Notification.Builder(context, "opv_updates");
    }
}
