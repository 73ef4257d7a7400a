/*
 * Static wrappers around the API 26 notification calls, all tied to the single channel id
 * "opv_updates". They look that channel up, create it at default importance, set its description
 * and private lock-screen visibility, and build notifications on it. Callers pass in the manager,
 * channel or context, and nothing is stored here.
 */
package app.channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The push plugin's API 26 calls, outlined: the "opv_updates" notification channel. */
public final class UpdatesChannel {
    private UpdatesChannel() {}

    public static NotificationChannel get(NotificationManager manager) {
        return manager.getNotificationChannel("opv_updates");
    }

    public static NotificationChannel create() {
        return new NotificationChannel("opv_updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void describe(NotificationChannel channel) {
        channel.setDescription("Updates from your Personal Ops Vault");
    }

    public static void lockScreenPrivate(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static Notification.Builder newBuilder(Context context) {
        // This id must stay equal to the one used in get and create, or the builder targets a
        // different channel.
        return new Notification.Builder(context, "opv_updates");
    }
}
