// Stand-in for androidx.core's NotificationCompat.Builder (shrunk names kept; its repository is
// not reachable here): the fields the code sets, built through Notification.Builder.
package z;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;

public final class l_2 {
    private final Context context;
    private final String channelId;
    public final Notification u = new Notification();
    public CharSequence e;
    public CharSequence f;
    public int j;
    public boolean k = true;
    public boolean m;
    public String n;
    public int q;
    public long s;
    public boolean v;
    public final ArrayList<h_2> b = new ArrayList<>();

    public l_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** The text, cut at 5120 characters. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /** Sets or clears a Notification flag. */
    public final void c(int flag, boolean on) {
        u.flags = on ? u.flags | flag : u.flags & ~flag;
    }

    @SuppressWarnings("deprecation")
    public final Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(u.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setPriority(j)
                .setShowWhen(k)
                .setLocalOnly(m)
                .setCategory(n)
                .setVisibility(q)
                .setOngoing((u.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((u.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        if (Build.VERSION.SDK_INT >= 26 && s > 0) builder.setTimeoutAfter(s);
        if (v) {
            builder.setSound(null).setVibrate(null);
            if (Build.VERSION.SDK_INT >= 26) builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY).setGroup("silent");
        }
        // Each action carries only its icon, title and intent. NotificationCompat also copies an
        // action's extras and remote inputs, which h_2 does not hold.
        for (h_2 action : b) {
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, action.icon), action.title, action.intent).build());
        }
        Notification built = builder.build();
        built.flags |= u.flags;
        return built;
    }
}
